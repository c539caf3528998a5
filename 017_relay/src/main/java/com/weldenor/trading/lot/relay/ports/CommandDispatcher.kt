package com.weldenor.trading.lot.relay.ports

import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.command.CommandResponse

/** Injizierte Engine: führt ein Kommando aus und liefert die Antwort. */
interface CommandDispatcher {
    /**
     * Should only be called after the policy and confirmation gate have passed the request.
     */
    suspend fun handle(s: ControllerSessionInfo, req: CommandRequest): CommandResponse
}
