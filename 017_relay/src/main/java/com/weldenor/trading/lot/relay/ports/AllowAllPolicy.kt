/*
 * Answers every policy check with PolicyDecision.Allow and ignores both the controller session and
 * the request.
 */
package com.weldenor.trading.lot.relay.ports

import com.weldenor.trading.lot.relay.command.CommandRequest

/** Policy, die jedes Kommando erlaubt. */
object AllowAllPolicy : CommandPolicy {
    override suspend fun check(s: ControllerSessionInfo, req: CommandRequest): PolicyDecision = PolicyDecision.Allow
}
