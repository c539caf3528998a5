/*
 * Keeps one client connection to a TWS endpoint. It opens a Ktor TCP socket with a timeout and
 * wraps the socket's channels in TWS input and output streams, which can also pass every byte to a
 * sniffer. A background reader coroutine parses responses and broadcasts them on a shared flow.
 * Commands and raw requests write to the output stream, and commands read their answers back from
 * that shared flow, all against one TwsCommunicationState created per open. The caller must use
 * openAndStart before executeCommand or sendRequest, and close releases everything and returns
 * every connection field to null.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.command.ConnectCommand
import com.weldenor.trading.ib.tws.api.command.StartApiCommand
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.SnifferWriter
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.stream.TwsSnifferInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsSnifferOutputStream
import com.weldenor.trading.ib.tws.api.stream.TwsSocketChannelInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsSocketChannelOutputStream

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.network.selector.ActorSelectorManager
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.SocketOptions
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.TimeZone

import java.util.concurrent.CancellationException

/**
 * Every connection field is null before the first open and again after close, and close checks
 * these fields together to decide whether there is anything to release.
 */
class TwsSocketConnection : AutoCloseable {

    companion object {
        private val logger = KotlinLogging.logger {}

        /** Default socket connect timeout in milliseconds. */
        private const val DEFAULT_TIMEOUT = 5_000L

        /**
         * Opens only the socket and the reader, with no API handshake, and blocks the calling
         * thread. If opening fails, the half-built connection is closed before the exception is
         * rethrown, so no selector or job is left running.
         */
        fun open(
            hostname: String,
            port: Int,
            connectionTimeout: Long = DEFAULT_TIMEOUT,
            configure: SocketOptions.TCPClientSocketOptions.() -> Unit = {},
        ): TwsSocketConnection = TwsSocketConnection().also { connection ->
            try {
                runBlocking { connection.open(hostname, port, connectionTimeout) }
            } catch (ex: Throwable) {
                connection.close()
                throw ex
            }
        }

        /**
         * Unlike open, this also runs the ConnectCommand and StartApiCommand handshake. The member
         * openAndStart closes the connection itself on failure. The default clientId is drawn from
         * 1 up to Int.MAX_VALUE - 1, because the upper bound of nextInt is exclusive.
         */
        suspend fun openAndStart(
            hostname: String,
            port: Int,
            connectionTimeout: Long = DEFAULT_TIMEOUT,
            clientId: Int = Random.nextInt(1, Int.MAX_VALUE),
            minApiVersion: Int = TwsApiVersion.DEFAULT_MIN,
            maxApiVersion: Int = TwsApiVersion.DEFAULT_MAX,
        ): TwsSocketConnection = TwsSocketConnection().also { connection ->
            connection.openAndStart(
                hostname = hostname,
                port = port,
                connectionTimeout = connectionTimeout,
                clientId = clientId,
                minApiVersion = minApiVersion,
                maxApiVersion = maxApiVersion
            )
        }

        /**
         * If openAndStart throws, block never runs and nothing is left open. Otherwise the
         * connection is closed in finally, whether block returns or throws, and block's result is
         * returned.
         */
        suspend fun <RESULT> use(
            hostname: String = "127.0.0.1",
            port: Int,
            clientId: Int = Random.nextInt(1, Int.MAX_VALUE),
            connectionTimeoutMillis: Long = DEFAULT_TIMEOUT,
            block: suspend (TwsSocketConnection) -> RESULT
        ): RESULT =
            openAndStart(hostname, port, connectionTimeoutMillis, clientId).let {
                try {
                    block(it)
                } finally {
                    it.close()
                }
            }

    }

    /**
     * open creates a fresh state and close sets it back to null; isConnected is derived from its
     * apiVersion.
     */
    var state: TwsCommunicationState? = null

    private var selector: SelectorManager? = null
    private var socket: Socket? = null
    private var streamToTwsNullable: TwsOutputStream? = null
    private var eventsNullable: SharedFlow<Result<TwsResponse>>? = null

    /**
     * Throws NullPointerException before open and after close, so executeCommand and sendRequest
     * work only on an open connection.
     */
    private val streamToTws: TwsOutputStream
        get() = streamToTwsNullable!!

    /** Async stream of parsed messages from TWS. */
    val events: SharedFlow<Result<TwsResponse>>
        get() = eventsNullable!!

    /**
     * Starts as Disconnected. openAndStart moves it to Connecting and then Connected, close passes
     * through Disconnecting to Disconnected, and a reader that ends without being cancelled also
     * sets Disconnected.
     */
    private val _connectionState = MutableStateFlow(TwsConnectionState.Disconnected)
    val connectionState: StateFlow<TwsConnectionState>
        get() = _connectionState

    /**
     * Verbindungsstatus zwischen Gateway und Broker, abgeleitet aus Fehlermeldungen ohne Request-Id.
     *
     * **`null`**: noch keine Aussage. **`true`**: Broker erreichbar (Codes 2104, 2106, 2158, 1101, 1102).
     * **`false`**: Broker nicht erreichbar (Code 1100).
     */
    private val _brokerLink = MutableStateFlow<Boolean?>(null)
    val brokerLink: StateFlow<Boolean?>
        get() = _brokerLink

    /**
     * Parent of every connectionJob. It is never cancelled here, so each open can create a new
     * child job under it.
     */
    private val job = SupervisorJob()
    private var connectionJob: Job? = null
    private var connectionScope: CoroutineScope? = null
    /**
     * Must be set before open, because open decides from it whether to wrap the streams. close
     * closes it and clears it, so it has to be set again for each new connection.
     */
    var sniffer: SnifferWriter? = null

    private suspend fun open(
        hostname: String,
        port: Int,
        connectionTimeout: Long = DEFAULT_TIMEOUT,
    ): TwsSocketConnection {
        TwsConnectionFailedException.runAndWrap(hostname, port) {
            // A previous connection job is cancelled, but not joined, before the new child job
            // replaces it. This stops an earlier reader from emitting into stale fields.
            this.connectionJob?.cancel()
            this.connectionJob = SupervisorJob(this.job)

            val coroutineContext =
                this
                    .connectionJob!!
                    .plus(Dispatchers.IO)
                    .plus(CoroutineName("TWS-Connection"))
                    .plus(object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
                        CoroutineExceptionHandler {
                        // Any uncaught exception from a coroutine in connectionScope is logged and
                        // shuts down the whole connection.
                        override fun handleException(context: CoroutineContext, exception: Throwable) {
                            logger.warn(exception) { "TWS-Connection failure" }
                            this@TwsSocketConnection.close()
                        }
                    })
            this.connectionScope = CoroutineScope(coroutineContext)
            state = TwsCommunicationState()

            // clean up...
            this.selector?.close()
            // establish (new) connection
            val selector = ActorSelectorManager(Dispatchers.IO)
            this.selector = selector

            // With the default of 5000 ms, a connect that has not finished after 5 seconds yields
            // null, which becomes a TIMEOUT failure. Other connect errors propagate unchanged.
            this.socket = withTimeoutOrNull(connectionTimeout.toDuration(DurationUnit.MILLISECONDS)) {
                aSocket(selector).tcp().connect(hostname, port) {
                    noDelay = true
                }
            } ?: throw TwsConnectionFailedException(
                TwsConnectionFailedException.Reason.TIMEOUT,
                hostname,
                port
            )

            // Without a sniffer, the plain channel streams are used. With one, each byte read or
            // written is also handed to the sniffer. autoFlush is off on the write channel, so
            // bytes reach the socket only when the write stream flushes.
            val readChannel = when {
                this.sniffer == null -> {
                    val readStream = TwsSocketChannelInputStream(this.socket!!.openReadChannel())
                    this.streamToTwsNullable =
                        TwsSocketChannelOutputStream(this.socket!!.openWriteChannel(autoFlush = false))
                    readStream
                }

                else -> {
                    var readStream: TwsInputStream =
                        TwsSocketChannelInputStream(this.socket!!.openReadChannel())
                    readStream =
                        TwsSnifferInputStream(readStream) { this.sniffer!!.readRawByte(it) }

                    var writeStream: TwsOutputStream =
                        TwsSocketChannelOutputStream(this.socket!!.openWriteChannel(autoFlush = false))
                    writeStream =
                        TwsSnifferOutputStream(writeStream) { this.sniffer!!.writeRawByte(it) }
                    this.streamToTwsNullable = writeStream
                    readStream
                }
            }

            // The flow has no replay, so a subscriber sees only responses emitted after it starts
            // collecting. With no subscribers, emissions are dropped. A slow subscriber makes emit
            // suspend once 65536 messages are buffered, which stalls the reader.
            val events = MutableSharedFlow<Result<TwsResponse>>(extraBufferCapacity = 65536)
            this.eventsNullable = events

            // The reader runs until parsing fails, the stream fails, or connectionJob is
            // cancelled. In every case it ends by emitting one failure to subscribers.
            this.connectionScope!!.launch(CoroutineName("TWS-Reader")) {
                // start background communication
                var failure: Throwable? = null
                try {
                      toResponseFlow(readChannel, state!!)
                        // Broker-Verbindungsstatus aus den Meldungen mitschreiben
                        .onEach { recordBrokerLink(it) }
                        // Antworten an die Abonnenten weiterreichen
                        .collect {
                            events.emit(Result.success(it))
                        }
                } catch (ex: Throwable) {
                    failure = ex
                    // Cancellation is rethrown so that close can join the job normally. Every
                    // other error ends the reader quietly, without reaching the exception handler.
                    if (ex is CancellationException) throw ex
                } finally {
                    // NonCancellable lets the final failure be emitted even while close is
                    // cancelling the job. Waiting commands then see a TwsDisconnectedException
                    // instead of hanging. Its message reads "Strom zu Ende" when no failure was
                    // recorded.
                    withContext(NonCancellable) {
                        // Abonnenten über das Ende des Lesers informieren, auch bei Abbruch
                        events.emit(
                            Result.failure(
                                TwsDisconnectedException(
                                    message = "TWS-Verbindung beendet: ${failure?.message ?: "Strom zu Ende"}",
                                    cause = failure,
                                )
                            )
                        )
                    }
                    // A reader that ended by itself (the TWS closed the socket) leaves a dead
                    // connection, which its supervisor must see.
                    if (failure !is CancellationException) _connectionState.value = TwsConnectionState.Disconnected
                }
            }
        }

        // Returning this allows calls to be chained, although both callers ignore the returned
        // value.
        return this
    }

    /**
     * openAndStart runs this version negotiation after open and before startApi.
     */
    private suspend fun connect(
        minApiVersion: Int = TwsApiVersion.DEFAULT_MIN,
        maxApiVersion: Int = TwsApiVersion.DEFAULT_MAX,
    ) = executeCommand(ConnectCommand(minApiVersion, maxApiVersion))

    /**
     * optionalCapabilities stays null on the openAndStart path.
     */
    private suspend fun startApi(
        clientId: Int,
        optionalCapabilities: String? = null,
    ) = executeCommand(StartApiCommand(clientId, optionalCapabilities))

    suspend fun openAndStart(
        hostname: String,
        port: Int,
        connectionTimeout: Long = DEFAULT_TIMEOUT,
        clientId: Int = Random.nextInt(1, Int.MAX_VALUE),
        minApiVersion: Int = TwsApiVersion.DEFAULT_MIN,
        maxApiVersion: Int = TwsApiVersion.DEFAULT_MAX,
    ) {
        // Connecting is published before the socket opens, so observers can tell that an attempt
        // is under way.
        this._connectionState.value = TwsConnectionState.Connecting
        try {
            logger.debug { "Opening TWS-Connection (host = $hostname, port = $port..." }
            this.open(hostname, port, connectionTimeout)
            logger.debug { "TWS-Connection opened." }

            logger.debug { "Connecting TWS-API (clientId = $clientId)..." }
            this.connect(minApiVersion = minApiVersion, maxApiVersion = maxApiVersion)
            logger.debug { "TWS-API connected. Starting TWS-API ..." }

            this.startApi(clientId = clientId)
            logger.debug {
                "TWS-API (host = $hostname, port = $port, clientId = $clientId) started. API-Version: ${state?.apiVersion}, local TWS-Time: ${state?.twsLocalDateTime}, TWS-TimeZone: ${state?.twsTimeZoneDescription}"
            }
            // Connected is set only after both handshake commands have returned without throwing.
            this._connectionState.value = TwsConnectionState.Connected

            val timeZone: TimeZone? = runCatching {
                this.state?.timeZone
            }.getOrNull()

        } catch (ex: Throwable) {
            // close then moves the state through Disconnecting back to Disconnected if anything
            // was opened. The original exception is then rethrown to the caller.
            this._connectionState.value = TwsConnectionState.Disconnected
            logger.info { "Failed to open TWS-Connection: $ex" }
            this.close()
            throw ex
        }
    }

    override fun close() {
        // When all six fields are already null, close returns without touching connectionState. A
        // second close is therefore a no-op, and a connection that was never opened stays
        // Disconnected. The sniffer is not part of this check.
        if (this.socket == null && this.selector == null && this.connectionJob == null && this.state == null && this.streamToTwsNullable == null
            && this.eventsNullable == null
        )
            return // not opened

        this._connectionState.value = TwsConnectionState.Disconnecting
        logger.debug { "Closing TWS-Connection ..." }

        // Waits until the reader has finished, including its final emit, before the streams, the
        // flow and the socket are cleared beneath it.
        runBlocking {
            this@TwsSocketConnection.connectionJob?.cancelAndJoin()
        }
        this.connectionJob = null
        this.connectionScope = null
        this.streamToTwsNullable = null
        this.eventsNullable = null
        // The socket is closed only after the reader has stopped, so the reader does not fail on a
        // closed channel during a deliberate close.
        this.socket?.close()
        this.socket = null
        try {
            // Failures while closing the selector are swallowed so that state, sniffer and
            // connectionState are still reset.
            this.selector?.close()
        } catch (ex: Throwable) {
            // errors while closing the selector are ignored
        }
        this.selector = null
        this.state = null
        this.sniffer?.close()
        this.sniffer = null
        this._connectionState.value = TwsConnectionState.Disconnected
        logger.debug { "TWS-Connection closed." }
    }

    /**
     * False before open and after close, because state is null then. It becomes true only once the
     * state carries an apiVersion.
     */
    val isConnected: Boolean
        get() = state?.apiVersion != null

    /**
     * The command gets the output stream, the shared response flow and the state, and its result
     * is returned. Before open or after close, the first access to the stream or the flow throws a
     * NullPointerException.
     */
    suspend fun <RESULT> executeCommand(cmd: TwsCommand<RESULT>): RESULT {
        logger.debug { "Executing command: $cmd" }
        return cmd.execute(streamToTws, this.events, this.state!!)
    }

    /**
     * Sendet einen bereits zusammengebauten [TwsRequest] direkt auf den Draht.
     * Es werden dabei keine Antworten gesammelt.
     */
    suspend fun sendRequest(request: TwsRequest) {
        // Only writes; nothing waits on events, so any answers reach only current subscribers of
        // events.
        RequestParser.writeRequest(streamToTws, request, this.state!!)
    }

    /**
     * Wertet Fehlermeldungen ohne Request-Id aus und setzt daraus [brokerLink].
     */
    private fun recordBrokerLink(response: TwsResponse) {
        // Only error messages without a request id count here; a null id is treated like -1. For
        // example, requestId 5 returns at once. Codes not listed below leave brokerLink unchanged.
        val e = response as? ErrorMessageResponse ?: return
        if ((e.requestId ?: -1) != -1) return
        when (e.errorCode) {
            // Verbindung zum Broker verloren
            1100 -> _brokerLink.value = false
            // Verbindung zum Broker besteht (wieder)
            2104, 2106,
            2158,
            1101, 1102 -> _brokerLink.value = true
        }
    }

    /**
     * Parses one response per loop and suspends inside readResponse until enough bytes arrive. An
     * exception from the parser or the stream ends the flow and reaches the reader's catch block.
     * Cancelling the collecting coroutine stops the loop.
     */
    internal fun toResponseFlow(stream: TwsInputStream, state: TwsCommunicationState): Flow<TwsResponse> = flow {
        while (currentCoroutineContext().isActive) {
            val msg = ResponseParser.readResponse(stream, state)

            emit(msg)
        }
    }

}
