/*
 * Decodes each text frame a WebSocket session receives into a PriceWithGreeks and emits it to the
 * collector until the incoming channel closes.
 */
package com.weldenor.trading.common.contract.remote

import com.weldenor.trading.common.contract.PriceWithGreeks
import com.weldenor.trading.common.weldenorSerializer
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun DefaultClientWebSocketSession.readPricesWithGreeks(
    collector: FlowCollector<PriceWithGreeks>,
) {
    for (msg in this.incoming) {
        // only text frames carry price updates
        msg as? Frame.Text ?: continue
        // Nothing here catches decode or emit errors, so either one ends the loop.
        collector.emit(weldenorSerializer.decodeFromString(msg.readText()))
    }
}
