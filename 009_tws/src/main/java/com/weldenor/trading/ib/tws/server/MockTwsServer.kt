/*
 * Runs a local TCP server that speaks the TWS request/response protocol so clients can connect to
 * it. start launches an accept coroutine that binds the socket and starts one handler coroutine
 * per connection. Each handler keeps its own TwsCommunicationState and reads requests in a loop.
 * It answers ConnectRequest itself by negotiating an API version and recording the result in that
 * state, and passes every other request to the command registry. Response flows are written back
 * through ResponseCollector. stop ends accepting new connections, while close also cancels the
 * shared scope and selector.
 */
package com.weldenor.trading.ib.tws.server

import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ConnectRequest
import com.weldenor.trading.ib.tws.api.response.ConnectedResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsSocketChannelInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsSocketChannelOutputStream

import io.ktor.network.selector.ActorSelectorManager
import io.ktor.network.sockets.ServerSocket
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel

import java.io.EOFException
import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.slf4j.LoggerFactory

class MockTwsServer(
    private val hostname: String = "127.0.0.1",
    val port: Int,
    private val supportedApiVersions: IntRange = 170..176,
    private val timeZone: TimeZone = TimeZone.currentSystemDefault(),
    private val timeZoneDescription: String = timeZone.id,
    val commandRegistry: ServerCommandRegistry = ServerCommandRegistry()
) : AutoCloseable {

    companion object {
        private val logger = LoggerFactory.getLogger(MockTwsServer::class.java)
    }

    /**
     * The SupervisorJob keeps a failing client handler from cancelling the accept loop or other
     * handlers, since all of them are children of this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("MockTwsServer"))
    private val selectorManager = ActorSelectorManager(Dispatchers.IO)
    private var serverJob: Job? = null
    private var serverSocket: ServerSocket? = null

    fun start() {
        // start works only while serverJob is null, so it can be called again only after stop has
        // reset it.
        check(serverJob == null) { "MockTwsServer already started" }
        serverJob = scope.launch(CoroutineName("MockTwsServer-Accept")) {
            // Binding happens inside the coroutine, so start returns before the port is listening,
            // and a bind error is not thrown to the caller of start.
            serverSocket = aSocket(selectorManager).tcp().bind(hostname, port)
            logger.info("MockTwsServer is running at {}:{}", hostname, port)
            runAcceptLoop(serverSocket!!)
        }
    }

    suspend fun stop() {
        // Cancelling before closing the socket and then joining waits for the accept loop's
        // finally block to run. Handlers belong to scope, not to serverJob, so open client
        // sessions outlive stop.
        serverJob?.cancel()
        serverSocket?.close()
        serverSocket = null
        serverJob?.join()
        serverJob = null
    }

    override fun close() {
        runBlocking {
            stop()
            selectorManager.close()
            // Cancelling the scope's job is what ends any client handlers that are still running.
            scope.coroutineContext[Job]?.cancelAndJoin()
        }
    }

    private suspend fun runAcceptLoop(listener: ServerSocket) {
        try {
            // The condition checks the scope, not serverJob; stopping shows up as a
            // CancellationException thrown from accept.
            while (scope.isActive) {
                val socket = listener.accept()
                scope.launch { handleClient(socket) }
            }
        } catch (e: CancellationException) {
            logger.debug("Accept loop cancelled")
        } catch (ex: Throwable) {
            logger.warn("Accept loop failed", ex)
        } finally {
            listener.close()
        }
    }

    private suspend fun handleClient(socket: Socket) {
        val state = TwsCommunicationState()
        val readChannel = socket.openReadChannel()
        // With autoFlush off, written responses stay buffered until the collector flushes them or
        // the finally block calls flushAndClose.
        val writeChannel = socket.openWriteChannel(autoFlush = false)

        val input = TwsSocketChannelInputStream(readChannel)
        val output = TwsSocketChannelOutputStream(writeChannel)

        logger.info("Client connected from {}", socket.remoteAddress)

        try {
            // The loop also ends once the client has closed its side of the connection.
            while (scope.isActive && !readChannel.isClosedForRead) {
                // A closed read channel while waiting for the next request ends the session quietly
                val request = try {
                    RequestParser.readRequest(input, state)
                } catch (e: ClosedReceiveChannelException) {
                    logger.debug("Client closed read channel")
                    break
                }
                // The same state object is passed to later readRequest calls, so connect results
                // recorded in it are visible to every following request on this socket.
                val responses = if (request is ConnectRequest) {
                    handleConnect(request, state)
                } else {
                    commandRegistry.handle(request, state)
                }

                responses.collect(ResponseCollector(output, state))
            }
        } catch (e: ClosedReceiveChannelException) {
            logger.debug("Client connection closed")
        } catch (e: ClosedSendChannelException) {
            logger.debug("Cannot write to client, channel already closed")
        } catch (e: CancellationException) {
            logger.debug("Client handler cancelled")
        } catch (e: EOFException) {
            logger.debug("Client connection closed (EOF)")
        } catch (e: Throwable) {
            logger.warn("Error in client handler", e)
        } finally {
            // Pending output is flushed before reading is cancelled and the socket is closed, so
            // responses already written still reach the client.
            writeChannel.flushAndClose()
            runCatching { readChannel.cancel(null) }
            socket.close()
            logger.info("Client {} disconnected", socket.remoteAddress)
        }
    }

    private fun handleConnect(
        request: ConnectRequest,
        state: TwsCommunicationState
    ): Flow<TwsResponse> {
        val response = ConnectedResponse(
            negotiateApiVersion(request),
            Clock.System.now().toLocalDateTime(timeZone),
            timeZoneDescription
        )

        // These fields are copied from the response so later handlers in this session can use the
        // negotiated values.
        state.apiVersion = response.apiVersion
        state.twsLocalDateTime = response.localDateTime
        state.twsTimeZoneDescription = response.timeZoneDescription

        return flowOf(response)
    }

    // Picks the highest version both sides support; without overlap falls back to an end of the supported range
    private fun negotiateApiVersion(request: ConnectRequest): Int {
        // Example with supported 170..176: a client offering 160..180 gives low 170 and high 176,
        // so the result is 176.
        val low = maxOf(request.minApiVersion, supportedApiVersions.first)
        val high = minOf(request.maxApiVersion, supportedApiVersions.last)

        if (low > high) {
            // A client offering 150..160 gives low 170 and high 160, and its maximum lies below
            // the range, so the result is 170.
            if (request.maxApiVersion < supportedApiVersions.first) {
                return supportedApiVersions.first
            }
            // A client offering 180..190 gives low 180 and high 176, so the result is 176.
            if (request.minApiVersion > supportedApiVersions.last) {
                return supportedApiVersions.last
            }
            // This is reached when the client's minimum exceeds its own maximum inside the range.
            // For example, 173..171 gives low 173 and high 171, so the result is 176.
            return supportedApiVersions.last
        }
        return high
    }
}
