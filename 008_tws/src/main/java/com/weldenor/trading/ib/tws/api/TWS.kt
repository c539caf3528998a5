/*
 * Opens a TCP connection to a TWS host through Ktor sockets and wraps the socket's read and write
 * channels together with a new TwsCommunicationState. Instances come only from the companion's
 * connect, which stores the selector manager and socket afterwards so that disconnect can close
 * them. The write channel is opened without auto-flush, so written bytes must be flushed
 * explicitly.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.request.StartApiRequest
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import kotlinx.coroutines.Dispatchers

class TWS private constructor(
    val channelFromTws: ByteReadChannel,
    val channelToTws: ByteWriteChannel,
    val communicationState: TwsCommunicationState,
) {
    /**
     * Both are assigned by connect right after construction, and disconnect skips whichever is
     * still null.
     */
    private var selectorManager: SelectorManager? = null
    private var socket: Socket? = null

    /**
     * Start TWS Api
     */
    suspend fun startApi(
        clientId: Int,
        optionalCapabilities: String = "",
    ) {
        val message = StartApiRequest(
            clientId = clientId,
            optionalCapabilities = optionalCapabilities,
        )
    }

    /**
     * Disconnect
     */
    fun disconnect() {
        // The socket is closed before the selector manager it was created with.
        socket?.close()
        selectorManager?.close()
    }


    companion object {
        /**
         * Connect to tws
         */
        suspend fun connect(
            hostname: String,
            port: Int,
        ): TWS {
            val selectorManager = SelectorManager(Dispatchers.IO)

            val twsSocket = try {
                aSocket(selectorManager)
                    .tcp()
                    .connect(
                        hostname = hostname,
                        port = port
                    )
            } catch (e: Throwable) {
                // At this point no TWS object owns the selector manager, so it is closed here
                // before the connect failure is rethrown.
                selectorManager.close()
                throw e
            }

            val channelFromTws = twsSocket.openReadChannel()
            val channelToTws = twsSocket.openWriteChannel(autoFlush = false)


            return TWS(
                channelFromTws = channelFromTws,
                channelToTws = channelToTws,
                communicationState = TwsCommunicationState(),
            ).also {
                it.selectorManager = selectorManager
                it.socket = twsSocket
            }
        }
    }
}
