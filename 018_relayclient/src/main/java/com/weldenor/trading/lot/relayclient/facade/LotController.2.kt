/*
 * Wraps a relay requester in typed strategy and desktop calls. Each read sends a named command
 * with JSON arguments, decodes the result with a serializer, and throws LotCommandException on
 * failure. Activate and deactivate return a TransitionOutcome instead. When a mutation times out
 * or its session closes, the controller reads the strategy status back and wraps it in Unknown.
 * The two update flows filter the relay's event stream by event name and drop payloads that fail
 * to decode.
 */
package com.weldenor.trading.lot.relayclient.facade

import com.weldenor.trading.lot.relay.command.CommandErrorCode
import com.weldenor.trading.lot.relay.command.CommandResponse
import com.weldenor.trading.lot.relay.engine.RequestOutcome
import com.weldenor.trading.lot.relayclient.LotEvents
import com.weldenor.trading.lot.relayclient.model.ActivateArgs
import com.weldenor.trading.lot.relayclient.model.DesktopStatus
import com.weldenor.trading.lot.relayclient.model.FieldErrors
import com.weldenor.trading.lot.relayclient.model.RemoteStrategyStatus
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyId
import com.weldenor.trading.lot.relayclient.model.StrategyIdArgs
import com.weldenor.trading.lot.relayclient.model.StrategyListResult
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.StrategyStatusResult
import com.weldenor.trading.lot.relayclient.model.StrategySummary
import com.weldenor.trading.lot.relayclient.model.StrategyUpdate
import com.weldenor.trading.lot.relayclient.model.TransitionResult
import com.weldenor.trading.lot.relayclient.model.ValidationCode
import com.weldenor.trading.lot.relayclient.model.lotJson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Reads surface as [LotCommandException]; mutations as the closed [TransitionOutcome] vocabulary.
 */
class LotController(private val relay: RelayRequester) {

    /**
     * Sends an empty JSON object as arguments and unwraps the strategies field of the list result.
     */
    suspend fun strategies(): List<StrategySummary> =
        read("strategy.list", JsonObject(emptyMap()), StrategyListResult.serializer()).strategies

    /**
     * Decodes into a StrategyDescription whose type arguments are StrategyParams and
     * StrategyOptions.
     */
    suspend fun describe(id: StrategyId): StrategyDescription<StrategyParams, StrategyOptions> =
        read("strategy.describe", idArgs(id), StrategyDescription.serializer(StrategyParams.serializer(), StrategyOptions.serializer()))

    /**
     * Unwraps the status field of the result; reconcileStatus also relies on this method.
     */
    suspend fun status(id: StrategyId): RemoteStrategyStatus =
        read("strategy.status", idArgs(id), StrategyStatusResult.serializer()).status

    suspend fun desktopStatus(): DesktopStatus =
        read("desktop.status", JsonObject(emptyMap()), DesktopStatus.serializer())

    /** Preview of an activation; the result is returned as a raw JsonObject. */
    suspend fun preview(id: StrategyId, params: StrategyParams): JsonObject =
        read("strategy.preview", lotJson.encodeToJsonElement(
            ActivateArgs.serializer(), ActivateArgs(id, params)).jsonObject,
            JsonObject.serializer())

    /**
     * Encodes the same ActivateArgs shape as preview, so a previewed id and params pair can be
     * sent unchanged.
     */
    suspend fun activate(id: StrategyId, params: StrategyParams): TransitionOutcome =
        transition(id, "strategy.activate",
            lotJson.encodeToJsonElement(ActivateArgs.serializer(),
                ActivateArgs(id, params)).jsonObject)

    /**
     * Deactivation needs only the id, so it reuses idArgs.
     */
    suspend fun deactivate(id: StrategyId): TransitionOutcome =
        transition(id, "strategy.deactivate", idArgs(id))

    /**
     * Events with any other name map to null, which mapNotNull drops.
     */
    fun updates(): Flow<StrategyUpdate> = relay.events.mapNotNull { ev ->
        if (ev.ev != LotEvents.STRATEGY_UPDATE) null
        else try {
            lotJson.decodeFromJsonElement(StrategyUpdate.serializer(), ev.data)
        } catch (_: Exception) {
            // A STRATEGY_UPDATE payload that fails to decode is skipped and the flow keeps
            // collecting.
            null
        }
    }

    /**
     * Filters and decodes the same way as updates, but for DESKTOP_UPDATE events decoded as
     * DesktopStatus.
     */
    fun desktopUpdates(): Flow<DesktopStatus> = relay.events.mapNotNull { ev ->
        if (ev.ev != LotEvents.DESKTOP_UPDATE) null
        else try {
            lotJson.decodeFromJsonElement(DesktopStatus.serializer(), ev.data)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * jsonObject throws if the encoded StrategyIdArgs is not a JSON object.
     */
    private fun idArgs(id: StrategyId) = lotJson.encodeToJsonElement(
        StrategyIdArgs.serializer(), StrategyIdArgs(id)).jsonObject

    /** Read path: a relay-level failure or an ok=false command response becomes a [LotCommandException]. */
    private suspend fun <R> read(cmd: String, args: JsonObject, s: KSerializer<R>): R =
        when (val outcome = relay.request(cmd, args)) {
            is RequestOutcome.Response -> {
                // A successful response without a result decodes from an empty object, and a
                // failure without an error body is reported as INTERNAL with a null message.
                val r = outcome.response
                if (r.ok) lotJson.decodeFromJsonElement(s, r.result ?: JsonObject(emptyMap()))
                else throw LotCommandException(r.error?.code ?: CommandErrorCode.INTERNAL, r.error?.msg)
            }
            // Timeout and closed-session failures carry plain string codes rather than
            // CommandErrorCode values.
            RequestOutcome.Timeout -> throw LotCommandException("TIMEOUT")
            is RequestOutcome.SessionClosed -> throw LotCommandException("SESSION_CLOSED", outcome.reason)
        }

    /** Mutation path: the closed vocabulary, reconciling ambiguous outcomes with a status read. */
    private suspend fun transition(id: StrategyId, cmd: String, args: JsonObject): TransitionOutcome =
        when (val outcome = relay.request(cmd, args)) {
            is RequestOutcome.Response -> mapResponse(outcome.response)
            // Here it is unknown whether the command took effect, so the status is read back; a
            // null status means that read failed too.
            RequestOutcome.Timeout,
            is RequestOutcome.SessionClosed -> TransitionOutcome.Unknown(reconcileStatus(id))
        }

    /** Status read used for reconciliation. Retries once when the session is closed; otherwise gives null on failure. */
    private suspend fun reconcileStatus(id: StrategyId): RemoteStrategyStatus? {
        // Example: attempt 0 throws SESSION_CLOSED, so return@repeat moves on to attempt 1, and a
        // second failure there returns null. Any other code or exception returns null at once.
        repeat(2) { attempt ->
            try {
                return status(id)
            } catch (e: LotCommandException) {
                if (e.code == "SESSION_CLOSED" && attempt == 0) return@repeat  // retry once
                return null
            } catch (_: Exception) {
                return null
            }
        }
        return null
    }

    private fun mapResponse(r: CommandResponse): TransitionOutcome {
        if (r.ok) {
            // An ok response can still carry Rejected, which becomes Denied with code REJECTED and
            // the given reason.
            return when (val t = lotJson.decodeFromJsonElement(
                TransitionResult.serializer(), r.result ?: JsonObject(emptyMap()))) {
                is TransitionResult.Applied -> TransitionOutcome.Applied(t.status)
                is TransitionResult.AlreadyInTargetState -> TransitionOutcome.AlreadyInTargetState(t.status)
                is TransitionResult.Rejected -> TransitionOutcome.Denied("REJECTED", t.reason)
            }
        }
        val code = r.error?.code ?: CommandErrorCode.INTERNAL
        val msg = r.error?.msg
        // A BAD_ARGS message that parses as field errors with at least one STALE_OPTION entry
        // yields StaleOptions holding the full list. For example, two errors with one stale option
        // return both errors. Otherwise control falls through to Denied.
        if (code == CommandErrorCode.BAD_ARGS) {
            FieldErrors.decodeOrNull(msg)?.takeIf { errs -> errs.any { it.code == ValidationCode.STALE_OPTION } }
                ?.let { return TransitionOutcome.StaleOptions(it) }
        }
        // Keeps the relay's error code and possibly null message unchanged.
        return TransitionOutcome.Denied(code, msg)
    }
}
