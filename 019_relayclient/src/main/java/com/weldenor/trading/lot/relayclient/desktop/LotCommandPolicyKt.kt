/*
 * Builds a policy that can deny strategy activation or deactivation with a German and English
 * reason. Checks run in a fixed order and the first failure wins: parameter bounds (activation
 * only), then the cooldown since the strategy's last transition, then the optional per-controller
 * daily cap.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.ports.CommandPolicy
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import com.weldenor.trading.lot.relay.ports.PolicyDecision
import com.weldenor.trading.lot.relayclient.model.ActivateArgs
import com.weldenor.trading.lot.relayclient.model.PolicyDeniedPayload
import com.weldenor.trading.lot.relayclient.model.PolicyDeniedTransport
import com.weldenor.trading.lot.relayclient.model.RemoteText
import com.weldenor.trading.lot.relayclient.model.StrategyIdArgs
import com.weldenor.trading.lot.relayclient.model.lotJson
import com.weldenor.trading.lot.relayclient.registry.LotStrategies
import kotlin.time.Clock

/**
 * Builds the [CommandPolicy] for `strategy.activate` / `strategy.deactivate`:
 * on activation the requested params are checked against the strategy's
 * bounds (from [config] or the strategy's defaults) when the params belong to
 * the requested strategy; then the transition cooldown and, if configured,
 * the daily transition cap per controller are enforced using [stats].
 *
 * Other commands, undecodable arguments and unknown strategies are allowed.
 */
fun lotCommandPolicy(
    config: LotPolicyConfig,
    stats: StrategyStatsProvider,
    clock: Clock = Clock.System,
): CommandPolicy {
    return object : CommandPolicy {
        override suspend fun check(session: ControllerSessionInfo, request: CommandRequest): PolicyDecision {
            // Any other command is allowed without further checks.
            if (request.cmd != "strategy.activate" && request.cmd != "strategy.deactivate") return PolicyDecision.Allow
            val strategyId = try {
                lotJson.decodeFromJsonElement(StrategyIdArgs.serializer(), request.args).strategyId
            } catch (e: Exception) {
                // A decode failure ends the check with Allow, so no cooldown or daily cap applies
                // to such a request.
                return PolicyDecision.Allow
            }
            // An unknown id also ends the check with Allow, skipping cooldown and cap.
            val entry = LotStrategies.byId(strategyId) ?: return PolicyDecision.Allow

            if (request.cmd == "strategy.activate") {
                // The args are decoded again as ActivateArgs to reach the params, so a request
                // whose id decoded can still end here with Allow.
                val params = try {
                    lotJson.decodeFromJsonElement(ActivateArgs.serializer(), request.args).params
                } catch (e: Exception) {
                    return PolicyDecision.Allow
                }
                // If the params resolve to a different strategy than the id, bounds validation is
                // skipped and only cooldown and cap apply.
                if (LotStrategies.entryFor(params).id == entry.id) {
                    // A configured entry for this id replaces the strategy's default bounds.
                    val bounds = config.paramsBounds[entry.id] ?: entry.defaultBounds
                    val violations = entry.boundsViolationsTextErased(bounds, params)
                    // Violations are joined with "; " per language, e.g. two violations give "a;
                    // b".
                    if (violations.isNotEmpty()) return deny(
                        RemoteText(
                            violations.joinToString("; ") { it.de },
                            violations.joinToString("; ") { it.en },
                        ),
                    )
                }
            }

            // The last transition is looked up by strategy id alone, while the daily count below
            // also takes the controller's cIdPub.
            val lastTransitionAt = stats.lastTransitionAt(entry.id)
            if (lastTransitionAt != null) {
                // Example: cooldown 10m, last transition 4m ago, so elapsed 4m is under 10m and
                // the request is denied with remaining 6m.
                val elapsed = clock.now() - lastTransitionAt
                if (elapsed < config.transitionCooldown) {
                    val remaining = config.transitionCooldown - elapsed
                    return deny(
                        RemoteText(
                            "Cooldown aktiv: nächster Übergang für '${entry.id}' erst in $remaining",
                            "Cooldown active: next transition for '${entry.id}' in $remaining",
                        ),
                    )
                }
            }

            // Without a configured cap, passing the cooldown is enough.
            val max = config.maxTransitionsPerDay ?: return PolicyDecision.Allow
            val today = stats.transitionsToday(session.cIdPub, entry.id)
            // With max 5, the check denies once today reports 5, so a sixth transition that day is
            // refused.
            if (today >= max) return deny(
                RemoteText(
                    "Tageslimit erreicht ($max Übergänge pro Tag für '${entry.id}')",
                    "Daily limit reached ($max transitions per day for '${entry.id}')",
                ),
            )
            return PolicyDecision.Allow
        }
    }
}

// The German text doubles as the payload's plain message.
private fun deny(text: RemoteText): PolicyDecision.Deny =
    PolicyDecision.Deny(PolicyDeniedTransport.encode(PolicyDeniedPayload(text.de, text)))
