package com.weldenor.trading.lot.relay.ports

import com.weldenor.trading.lot.relay.command.CommandRequest

/** Bestätigungs-Gate: entscheidet, ob ein Kommando bestätigt ist. */
interface ConfirmationGate {
    /**
     * Returns a plain yes or no. Mapping it to a ConfirmResult happens outside this interface.
     */
    suspend fun confirm(s: ControllerSessionInfo, req: CommandRequest): Boolean
}
