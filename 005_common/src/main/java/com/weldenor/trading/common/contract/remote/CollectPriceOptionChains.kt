/*
 * Decodes each text frame from a websocket session into a PriceXBigNumOptionChain and emits it to
 * a flow collector, looping until the incoming channel closes.
 */
package com.weldenor.trading.common.contract.remote

import com.weldenor.trading.common.weldenorSerializer
import com.weldenor.trading.common.contract.chain.PriceXBigNumOptionChain

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import kotlinx.coroutines.flow.FlowCollector

private suspend fun DefaultClientWebSocketSession.collectPriceOptionChains(collector: FlowCollector<PriceXBigNumOptionChain>) {
    for (frame in incoming) {
        if (frame is Frame.Text) {
            val text = frame.readText()
            val oc = weldenorSerializer.decodeFromString(PriceXBigNumOptionChain.serializer(), text)
            // Emit suspends until the collector has taken the value, so a slow consumer delays
            // reading the next frame.
            collector.emit(oc)
        }
    }
}
