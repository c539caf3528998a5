/*
 * Reads a websocket session's incoming frames and emits each text frame, decoded as OHLCV, to a
 * flow collector until the channel closes.
 */
package com.weldenor.trading.common.contract.remote

import com.weldenor.trading.common.weldenorSerializer
import com.weldenor.trading.common.contract.OHLCV

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText

import kotlinx.coroutines.flow.FlowCollector

private suspend fun DefaultClientWebSocketSession.collectOHLCCandles(collector: FlowCollector<OHLCV>) {
    for (frame in incoming) {
        // Non-text frames, such as binary ones, are skipped without emitting anything.
        if (frame is Frame.Text) {
            val text = frame.readText()
            val price = weldenorSerializer.decodeFromString(OHLCV.serializer(), text)
            collector.emit(price)
        }
    }
}
