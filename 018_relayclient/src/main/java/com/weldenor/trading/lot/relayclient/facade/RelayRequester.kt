package com.weldenor.trading.lot.relayclient.facade

import com.weldenor.trading.lot.relay.command.PushEvent
import com.weldenor.trading.lot.relay.engine.RequestOutcome
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject

/**
 * The lot-controller transport seam: sends a command and returns its outcome, and exposes the
 * stream of pushed [events].
 */
interface RelayRequester {
    /**
     * Args default to an empty JSON object, never null, for argument-less commands.
     */
    suspend fun request(cmd: String, args: JsonObject = JsonObject(emptyMap())): RequestOutcome
    /**
     * Pushed events arrive independently of request replies.
     */
    val events: Flow<PushEvent>
}
