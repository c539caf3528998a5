/*
 * Routes LOT control commands arriving over the relay to strategy handlers and turns every outcome
 * into a CommandResponse with a fixed error code. handle answers desktop.status before the
 * readiness gate, rejects every other command with NOT_READY until the handlers report ready, then
 * dispatches on the cmd name and maps any escaped exception to INTERNAL. Strategy ids are resolved
 * through the LotStrategies registry. Activate and preview also require the decoded params to
 * belong to the requested strategy, and activate additionally runs the entry's erased validation
 * against the current options. Only activate and deactivate can reach the optional notifier, and
 * only for an applied transition.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relay.command.CommandErrorCode
import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.command.CommandResponse
import com.weldenor.trading.lot.relay.ports.CommandDispatcher
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import com.weldenor.trading.lot.relayclient.model.ActivateArgs
import com.weldenor.trading.lot.relayclient.model.DesktopStatus
import com.weldenor.trading.lot.relayclient.model.FieldErrors
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyIdArgs
import com.weldenor.trading.lot.relayclient.model.StrategyListResult
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.StrategyStatusResult
import com.weldenor.trading.lot.relayclient.model.TransitionResult
import com.weldenor.trading.lot.relayclient.model.lotJson
import com.weldenor.trading.lot.relayclient.registry.LotStrategies
import com.weldenor.trading.lot.relayclient.registry.StrategyEntry
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject

/**
 * Router für die LOT-Steuerkommandos. Liest `req.cmd`, dispatcht über
 * [LotStrategyHandlers] (und über [LotStrategies]/[StrategyEntry] für die
 * erased Validierung), bildet Fehler in stabile Fehlercodes ab. READY-Gate über
 * [LotStrategyHandlers.isReady] → NOT_READY. Diese Klasse hält KEINEN
 * Desktop-Engine-Typ; der Desktop-Status wird als `suspend`-Lambda injiziert.
 *
 * Cmds: strategy.list, strategy.describe{strategyId}, strategy.status{strategyId},
 * strategy.activate{strategyId,params}, strategy.deactivate{strategyId},
 * strategy.preview{strategyId,params}, desktop.status.
 */
internal class LotCommandDispatcher(
    private val handlers: LotStrategyHandlers,
    private val notifier: RemoteTransitionNotifier?,
    private val desktopStatus: suspend () -> DesktopStatus,
) : CommandDispatcher {

    /**
     * Every path returns a response carrying req.id. Exceptions thrown by the handlers or by
     * encoding are not rethrown but become INTERNAL with the exception message.
     */
    override suspend fun handle(s: ControllerSessionInfo, req: CommandRequest): CommandResponse {
        // Runtime-Status ist vom READY-Gate ausgenommen.
        if (req.cmd == "desktop.status") {
            // This has its own try because it runs before the gate and outside the dispatch try
            // below. A failing status lambda still yields INTERNAL.
            return try {
                ok(req, DesktopStatus.serializer(), desktopStatus())
            } catch (e: Exception) {
                CommandResponse.error(req.id, CommandErrorCode.INTERNAL, e.message)
            }
        }
        // The gate comes before the cmd lookup, so an unknown command sent while not ready gets
        // NOT_READY rather than UNKNOWN_CMD.
        if (!handlers.isReady()) return CommandResponse.error(req.id, CommandErrorCode.NOT_READY)
        return try {
            when (req.cmd) {
                "strategy.list" -> list(req)
                "strategy.describe" -> describe(req)
                "strategy.status" -> status(req)
                "strategy.activate" -> activate(s, req)
                "strategy.deactivate" -> deactivate(s, req)
                "strategy.preview" -> preview(req)
                else -> CommandResponse.error(req.id, CommandErrorCode.UNKNOWN_CMD)
            }
        } catch (e: Exception) {
            CommandResponse.error(req.id, CommandErrorCode.INTERNAL, e.message)
        }
    }

    // Read-only Vorschau einer Aktivierung; löst keine "(Remote)"-Transition-Notifikation aus.
    private suspend fun preview(req: CommandRequest): CommandResponse {
        // Any decoding failure, of any exception type, collapses into the same BAD_ARGS message.
        val args = try {
            lotJson.decodeFromJsonElement(ActivateArgs.serializer(), req.args)
        } catch (e: Exception) {
            return CommandResponse.error(req.id, CommandErrorCode.BAD_ARGS, "Ungültige Preview-Args")
        }
        val entry = LotStrategies.byId(args.strategyId)
            ?: return CommandResponse.error(req.id, CommandErrorCode.BAD_ARGS, "Unbekannte strategyId")
        // Fail-closed (analog strategy.activate): params müssen zu strategyId passen.
        if (LotStrategies.entryFor(args.params).id != entry.id) {
            // For example, strategyId "A" combined with params whose type the registry maps to
            // entry "B" is rejected here before any handler runs.
            return CommandResponse.error(
                req.id, CommandErrorCode.BAD_ARGS,
                "params passen nicht zu strategyId '${entry.id}'",
            )
        }
        // A null from handlers.preview means the strategy offers no preview, which is reported as
        // BAD_ARGS. The result is handed straight to CommandResponse.ok instead of going through
        // the private ok helper.
        val out = handlers.preview(entry.id, args.params)
            ?: return CommandResponse.error(
                req.id, CommandErrorCode.BAD_ARGS,
                "Strategie '${entry.id}' unterstützt keine Vorschau",
            )
        // Bewusst KEIN notifyIfApplied: ein Preview startet/stoppt nichts.
        return CommandResponse.ok(req.id, out)
    }

    private suspend fun list(req: CommandRequest): CommandResponse =
        ok(req, StrategyListResult.serializer(), StrategyListResult(handlers.list()))

    private suspend fun describe(req: CommandRequest): CommandResponse {
        val entry = resolveEntry(req) ?: return unknownStrategy(req)
        // The description is encoded with serializers built from the base types StrategyParams and
        // StrategyOptions, so the cast only widens the type arguments to match that serializer.
        @Suppress("UNCHECKED_CAST")
        val desc = handlers.describe(entry.id) as StrategyDescription<StrategyParams, StrategyOptions>
        return ok(req, StrategyDescription.serializer(StrategyParams.serializer(), StrategyOptions.serializer()), desc)
    }

    private suspend fun status(req: CommandRequest): CommandResponse {
        val entry = resolveEntry(req) ?: return unknownStrategy(req)
        val st = handlers.status(entry.id)
        return ok(req, StrategyStatusResult.serializer(), StrategyStatusResult(st))
    }

    /** Generischer, gegateter Aktivierungspfad (nutzt [StrategyEntry.validateErased]). */
    private suspend fun activate(s: ControllerSessionInfo, req: CommandRequest): CommandResponse {
        // In kotlinx.serialization, SerializationException is a subclass of
        // IllegalArgumentException, so this catch order matters. If the order were reversed, the
        // "update controller app" message would never be sent. Any other exception type falls
        // through to handle and becomes INTERNAL.
        val args = try {
            lotJson.decodeFromJsonElement(ActivateArgs.serializer(), req.args)
        } catch (e: SerializationException) {
            // Unbekannte strategyId bzw. unbekannter params-Typ → Hinweis auf veraltete Controller-App.
            return CommandResponse.error(
                req.id, CommandErrorCode.BAD_ARGS,
                "Unbekannte strategyId oder ungültige Params — Controller-App aktualisieren",
            )
        } catch (e: IllegalArgumentException) {
            return CommandResponse.error(req.id, CommandErrorCode.BAD_ARGS, "Ungültige Params")
        }
        val entry = LotStrategies.byId(args.strategyId)
            ?: return unknownStrategy(req)
        // Fach-Params-Invariante fail-closed prüfen: die params müssen zur strategyId passen.
        if (LotStrategies.entryFor(args.params).id != entry.id) {
            return CommandResponse.error(
                req.id, CommandErrorCode.BAD_ARGS,
                "params passen nicht zu strategyId '${entry.id}'",
            )
        }
        // Validation runs against the strategy's options as they are at this moment, not against
        // values sent by the controller.
        val options = handlers.currentOptions(entry.id)
        val fieldErrors = entry.validateErased(args.params, options)
        if (fieldErrors.isNotEmpty()) {
            // Per-field errors travel inside the BAD_ARGS message as the string produced by
            // FieldErrors.encode.
            return CommandResponse.error(req.id, CommandErrorCode.BAD_ARGS, FieldErrors.encode(fieldErrors))
        }
        // Reached only after decoding, id lookup, params/id match and field validation have all
        // passed. The result is returned whether or not it was applied.
        val result = handlers.activate(entry.id, args.params)
        notifyIfApplied(s, entry, RemoteTransitionKind.ACTIVATED, args.params, result)
        return ok(req, TransitionResult.serializer(), result)
    }

    private suspend fun deactivate(s: ControllerSessionInfo, req: CommandRequest): CommandResponse {
        // Undecodable args and an unknown id both end up as the same "Unbekannte strategyId"
        // error.
        val entry = resolveEntry(req) ?: return unknownStrategy(req)
        val result = handlers.deactivate(entry.id)
        // Deactivation carries no params, so the notification's params and summary are built from
        // null.
        notifyIfApplied(s, entry, RemoteTransitionKind.DEACTIVATED, null, result)
        return ok(req, TransitionResult.serializer(), result)
    }

    /**
     * Returns null on any decoding failure as well as on an id missing from the registry, so
     * callers cannot tell the two cases apart.
     */
    private fun resolveEntry(req: CommandRequest): StrategyEntry<*, *, *>? {
        val args = try {
            lotJson.decodeFromJsonElement(StrategyIdArgs.serializer(), req.args)
        } catch (e: Exception) {
            return null
        }
        return LotStrategies.byId(args.strategyId)
    }

    private fun unknownStrategy(req: CommandRequest): CommandResponse =
        CommandResponse.error(req.id, CommandErrorCode.BAD_ARGS, "Unbekannte strategyId")

    /**
     * The encoded value must be a JSON object, because jsonObject throws IllegalArgumentException
     * otherwise; handle then turns that into INTERNAL.
     */
    private fun <T> ok(req: CommandRequest, serializer: KSerializer<T>, value: T): CommandResponse =
        CommandResponse.ok(req.id, lotJson.encodeToJsonElement(serializer, value).jsonObject)

    /** Feuert die Notifikation NUR bei einer wirklich angewandten Transition. */
    private suspend fun notifyIfApplied(
        s: ControllerSessionInfo,
        entry: StrategyEntry<*, *, *>,
        kind: RemoteTransitionKind,
        params: StrategyParams?,
        result: TransitionResult,
    ) {
        // Without a notifier this is a no-op.
        val notifier = this.notifier ?: return
        // Any TransitionResult other than Applied sends nothing.
        if (result !is TransitionResult.Applied) return
        // Swallowing failures here means a transition that has already been performed is still
        // answered with ok.
        try {
            notifier.onRemoteTransition(
                RemoteTransitionNotification(
                    controllerLabel = s.label,
                    cIdPub = s.cIdPub,
                    strategyId = entry.id,
                    displayName = entry.displayName,
                    kind = kind,
                    params = params,
                    paramsSummary = renderParamsSummary(params),
                    status = result.status,
                ),
            )
        } catch (_: Exception) {
            // Notifikation darf den Steuerpfad nie scheitern lassen.
        }
    }
}
