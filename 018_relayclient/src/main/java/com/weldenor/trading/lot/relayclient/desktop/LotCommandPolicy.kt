package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.ports.CommandPolicy
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import com.weldenor.trading.lot.relay.ports.PolicyDecision
import com.weldenor.trading.lot.relayclient.LotCommands
import com.weldenor.trading.lot.relayclient.model.ActivateArgs
import com.weldenor.trading.lot.relayclient.model.StrategyIdArgs
import com.weldenor.trading.lot.relayclient.model.lotJson
import com.weldenor.trading.lot.relayclient.registry.LotStrategies
import kotlin.time.Clock

/**
 * Sicherheitsschranken als [CommandPolicy]:
 *
 * - **Cooldown** ([LotPolicyConfig.transitionCooldown]) ab dem letzten Übergang
 *   der Strategie ([StrategyStatsProvider.lastTransitionAt]).
 * - **Tageslimit** ([LotPolicyConfig.maxTransitionsPerDay]) gegen
 *   [StrategyStatsProvider.transitionsToday].
 * - **Parameter-Grenzen** ([LotPolicyConfig.paramsBounds]) prüfen `strategy.activate`-
 *   Parameter gegen die Grenzen der Registry.
 *
 * Greift nur für `strategy.activate`/`strategy.deactivate` mit dekodierbarer,
 * bekannter `strategyId`; alles andere wird erlaubt.
 */
fun lotCommandPolicy(
    config: LotPolicyConfig,
    stats: StrategyStatsProvider,
    clock: Clock = Clock.System,
): CommandPolicy = object : CommandPolicy {
    override suspend fun check(
        controller: ControllerSessionInfo,
        request: CommandRequest,
    ): PolicyDecision {
        // Only activate and deactivate are limited; every other command passes this policy
        // unchecked.
        if (
            request.cmd != LotCommands.ACTIVATE &&
            request.cmd != LotCommands.DEACTIVATE
        ) {
            return PolicyDecision.Allow
        }
        val strategyId = try {
            lotJson
                .decodeFromJsonElement(StrategyIdArgs.serializer(), request.args)
                .strategyId
        } catch (e: Exception) {
            // Args without a readable strategyId are allowed here, so any rejection has to come
            // from the handler later.
            return PolicyDecision.Allow
        }
        // An unknown strategyId is allowed as well; the limits below apply only to registered
        // strategies.
        val entry = LotStrategies.byId(strategyId)
            ?: return PolicyDecision.Allow

        if (request.cmd == LotCommands.ACTIVATE) {
            val params = try {
                lotJson
                    .decodeFromJsonElement(ActivateArgs.serializer(), request.args)
                    .params
            } catch (e: Exception) {
                // Activate args that fail to decode skip the bounds check and the cooldown and
                // daily limit too.
                return PolicyDecision.Allow
            }
            // Grenzen-Check nur bei passender konkreter Variante.
            if (LotStrategies.entryFor(params).id == entry.id) {
                // Bounds configured for this strategy replace the registry defaults; they are not
                // merged.
                val bounds = config.paramsBounds[entry.id] ?: entry.defaultBounds
                val violations = entry.boundsViolationsErased(bounds, params)
                if (violations.isNotEmpty()) {
                    return PolicyDecision.Deny(violations.joinToString("; "))
                }
            }
        }

        // Der Cooldown gilt aus BEIDEN Richtungen: er misst den Abstand vom
        // letzten Übergang dieser Strategie—auf oder ab spielt keine Rolle.
        val last = stats.lastTransitionAt(entry.id)
        if (last != null) {
            // Example: with a 10 min cooldown and the last transition 4 min ago, the remaining
            // time given is 6 min.
            val sinceLast = clock.now() - last
            if (sinceLast < config.transitionCooldown) {
                return PolicyDecision.Deny(
                    "Cooldown aktiv: nächster Übergang für '${entry.id}' " +
                        "erst in ${config.transitionCooldown - sinceLast}",
                )
            }
        }

        // Gezählt wird pro Controller und Strategie.
        val max = config.maxTransitionsPerDay ?: return PolicyDecision.Allow
        val count = stats.transitionsToday(controller.cIdPub, entry.id)
        // With max 3, the fourth transition of the day is denied because count is already 3.
        if (count >= max) {
            return PolicyDecision.Deny(
                "Tageslimit erreicht (" +
                    "$max Übergänge pro Tag für '${entry.id}')",
            )
        }
        return PolicyDecision.Allow
    }
}
