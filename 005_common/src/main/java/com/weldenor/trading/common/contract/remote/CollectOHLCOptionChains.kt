/*
 * Streams option chains from a websocket session: each text frame is decoded into an
 * OHLCOptionChain and emitted, in arrival order, to the given collector.
 */
package com.weldenor.trading.common.contract.remote

import com.weldenor.trading.common.weldenorSerializer
import com.weldenor.trading.common.contract.chain.OHLCOptionChain

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import kotlinx.coroutines.flow.FlowCollector

private suspend fun DefaultClientWebSocketSession.collectOHLCOptionChains(collector: FlowCollector<OHLCOptionChain>) {
    for (frame in incoming) {
        if (frame is Frame.Text) {
            val text = frame.readText()
            // Text that fails to decode throws here, which ends the loop before later frames are
            // read.
            val oc = weldenorSerializer.decodeFromString(OHLCOptionChain.serializer(), text)
            collector.emit(oc)
        }
    }
}
