/*
 * Pulls Price updates from a websocket session, decoding each text frame and emitting the result
 * to a flow collector in the order frames arrive.
 */
package com.weldenor.trading.common.contract.remote

import com.weldenor.trading.common.weldenorSerializer
import com.weldenor.trading.common.contract.Price

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import kotlinx.coroutines.flow.FlowCollector

private suspend fun DefaultClientWebSocketSession.collectPrices(collector: FlowCollector<Price>) {
    // The loop ends when the incoming channel closes, when decoding or emitting throws, or when
    // the coroutine is cancelled.
    for (frame in incoming) {
        if (frame is Frame.Text) {
            val text = frame.readText()
            val price = weldenorSerializer.decodeFromString(Price.serializer(), text)
            collector.emit(price)
        }
    }
}
