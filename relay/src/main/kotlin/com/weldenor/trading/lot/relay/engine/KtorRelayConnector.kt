/*
 * Turns a ktor WebSocket session into a relay connection. A coroutine in the shared scope decodes
 * incoming text messages into an unbounded frame channel. Send encodes frames back to text after a
 * size check. The channel closes when the socket stream ends or fails, or on close, so readers of
 * incoming see the disconnect as channel closure.
 */
package com.weldenor.trading.lot.relay.engine

import com.weldenor.trading.lot.relay.protocol.Protocol
import com.weldenor.trading.lot.relay.wire.Frame
import com.weldenor.trading.lot.relay.wire.FrameCodec
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame as WsFrame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

/**
 * [RelayConnector] über ktor-client-WebSockets: jeder Relay-Frame ist eine Text-Nachricht
 * ([FrameCodec]). Nicht dekodierbare Nachrichten werden verworfen.
 */
class KtorRelayConnector(
    private val scope: CoroutineScope,
    private val client: HttpClient,
) : RelayConnector {

    override suspend fun connect(url: String): RelayConnection {
        // Any exception while opening the session is rethrown as ConnectException, which keeps
        // only the message text.
        val ws = try {
            client.webSocketSession(url)
        } catch (e: Exception) {
            throw ConnectException("Relay nicht erreichbar: ${e.message}")
        }
        return Connection(ws)
    }

    private inner class Connection(private val ws: DefaultWebSocketSession) : RelayConnection {
        /**
         * With unlimited capacity, send on this channel never suspends, so the reader loop keeps
         * draining the socket.
         */
        private val frames = Channel<Frame>(Channel.UNLIMITED)
        override val incoming: ReceiveChannel<Frame> get() = frames

        init {
            scope.launch {
                try {
                    for (msg in ws.incoming) {
                        // Non-text messages and text the codec cannot decode are dropped without
                        // ending the loop.
                        if (msg is WsFrame.Text) FrameCodec.decodeOrNull(msg.readText())?.let { frames.send(it) }
                    }
                } catch (_: Exception) {
                    // Verbindungsabbruch: der Kanal wird unten geschlossen.
                } finally {
                    frames.close()
                }
            }
        }

        override suspend fun send(frame: Frame) {
            val text = FrameCodec.encode(frame)
            // The limit applies to the encoded string's length and is checked before anything is
            // written. An oversized frame throws IllegalArgumentException.
            require(text.length <= Protocol.MAX_MESSAGE_SIZE) { "Frame zu groß" }
            ws.send(WsFrame.Text(text))
        }

        override suspend fun close() {
            // The channel is closed first, so incoming ends even if closing the socket throws;
            // that error is swallowed.
            frames.close()
            try { ws.close() } catch (_: Exception) {}
        }
    }
}
