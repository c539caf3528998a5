package com.weldenor.trading.ib.tws.server

import com.weldenor.trading.ib.tws.api.ResponseParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.FlowCollector

/** Writes each response a server command emits to the client, one frame each, in the session's [state]. */
class ResponseCollector(
    private val output: TwsOutputStream,
    private val state: TwsCommunicationState,
) : FlowCollector<TwsResponse> {

    override suspend fun emit(value: TwsResponse) {
        // Each emit returns only after writeResponse, so frames go out in the order the command
        // emits them.
        ResponseParser.writeResponse(output, value, state)
    }
}
