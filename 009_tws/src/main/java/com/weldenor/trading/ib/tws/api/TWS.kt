/*
 * Opens a TCP connection to a TWS server with Ktor sockets and wraps its read and write channels
 * together with a fresh communication state. Callers can obtain an instance only through connect,
 * and disconnect closes the socket and then its selector manager.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.request.StartApiRequest

import io.ktor.network.selector.ActorSelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel

import kotlinx.coroutines.Dispatchers

@Suppress("unused")
class TWS private constructor(
        val channelFromTws: ByteReadChannel,
        val channelToTws: ByteWriteChannel,
        val communicationState: TwsCommunicationState
) {

    /**
     * Assigned by connect right after construction; the null-safe calls in disconnect tolerate
     * them being unset.
     */
    private var selectorManager: ActorSelectorManager? = null
    private var twsSocket: Socket? = null

    companion object {
        suspend fun connect(hostname: String, port: Int): TWS {
            val selectorManager = ActorSelectorManager(Dispatchers.IO)
            val twsSocket = try {
                aSocket(selectorManager).tcp().connect(hostname, port)
            } catch (e: Throwable) {
                // A failed connect closes the selector manager before rethrowing, so its resources
                // are not left open.
                selectorManager.close()
                throw e
            }

            return TWS(
                    channelFromTws = twsSocket.openReadChannel(),
                    channelToTws = twsSocket.openWriteChannel(autoFlush = false),
                    communicationState = TwsCommunicationState()
            ).also {
                it.selectorManager = selectorManager
                it.twsSocket = twsSocket
            }
        }
    }

    /**
     * Creates the initial start-API request for the TWS server.
     *
     * @param clientId A number used to identify the API client.
     */
    suspend fun startApi(clientId: Int, optionalCapabilities: String = "") {
        StartApiRequest(clientId = clientId, optionalCapabilities = optionalCapabilities)
    }


    fun disconnect() {
        twsSocket?.close()
        selectorManager?.close()
    }


}
