package com.weldenor.trading.lot.relay.ports

import com.weldenor.trading.lot.relay.command.CommandRequest

/** Prüft ein Kommando einer Controller-Sitzung, bevor es ausgeführt wird. */
fun interface CommandPolicy {
    /**
     * A fun interface, so a policy can be supplied as a lambda.
     */
    suspend fun check(s: ControllerSessionInfo, req: CommandRequest): PolicyDecision
}
