package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.TwsConnectionFailedException.Reason
import com.weldenor.trading.ib.tws.api.command.ClientIdInUseException
import com.weldenor.trading.ib.tws.api.command.ConnectCommand
import com.weldenor.trading.ib.tws.api.command.StartApiCommand
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.stream.TwsSocketChannelInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsSocketChannelOutputStream
import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import kotlin.random.Random
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

/**
 * Verbindung zu einer TWS/Gateway-Instanz.
 */
class TwsSocketConnection : AutoCloseable {

    /** Protokoll-Zustand.
     *
     * Gesetzt in [open]; bis dahin `null`. */
    var state: TwsCommunicationState? = null

    /** In [open] erzeugt. */
    private var selector: SelectorManager? = null

    /** In [open] erzeugt. */
    private var socket: Socket? = null

    /** Rohstrom in Richtung TWS.
     *
     * In [open] gesetzt, in [shutdown] auf `null` zurückgesetzt;
     * siehe [streamToTws] für den harten Zugriff. */
    private var streamToTwsNullable: TwsOutputStream? = null

    /** In [open] gesetzte [TerminatingSharedFlow]-Sicht auf die Antworten. */
    private var eventsNullable: SharedFlow<Result<TwsResponse>>? = null

    /** Endezielpunkt; per [open] gesetzt. */
    private var terminated: CompletableDeferred<Throwable>? = null

    /**
     * Übergeordneter Job aller Verbindungen dieser Instanz.
     */
    internal val job: CompletableJob = SupervisorJob()

    /** Job der aktuellen Verbindung; `null` wenn keine Verbindung besteht. */
    private var connectionJob: Job? = null

    /** Auf [connectionJob] aufbauender Scope; `null` wenn keine Verbindung besteht. */
    internal var connectionScope: CoroutineScope? = null

    /**
     * Generationskennung der Verbindungssitzung.
     */
    internal var generationTag = 0

    /** Abgrenzer für [shutdown], damit zwei gleichzeitige Shutdowns desselben Objekts nicht doppelt schließen. */
    private val shutdownMutex = Mutex()

    /**
     * Abgrenzer für die Zuweisung von [positionsHub].
     */
    internal val positionsHubMutex = Mutex()

    /** Positions-Zentrum der aktuellen Verbindungsinstanz (abgegrenzt durch [positionsHubMutex]). */
    internal var positionsHub: PositionsHub? = null

    /**
     * Signalisiert ein bereits laufendes [shutdown]; weitere Aufrufer warten darauf.
     */
    private var shutdownInProgress: CompletableDeferred<Unit>? = null

    /**
     * Throws before open and after shutdown, because the stream is null then.
     */
    private val streamToTws: TwsOutputStream
        get() = streamToTwsNullable!!

    private val _connectionState = MutableStateFlow(TwsConnectionState.Disconnected)

    /** Reine konsumentenseitige Sicht des Verbindungszustands. */
    val connectionState: StateFlow<TwsConnectionState> = _connectionState

    /** Reine konsumentenseitige Sicht auf die Antworten der aktuellen Verbindung. */
    val events: SharedFlow<Result<TwsResponse>>
        get() = eventsNullable!!

    /** Bedarfsgetragene Erkundung des TWS-Eigenbestands. */
    fun rawPositionsSnapshots(): Flow<RawPositionsSnapshot> = flow {
        // Without a hub the flow completes empty instead of failing.
        val hub = getOrCreateHub() ?: return@flow
        val t0 = Clock.System.now()
        logger.debug { "rawPositionsSnapshots: scanning TWS own-book ..." }
        try {
            hub.rawSnapshots().collect { snapshot ->
                logger.debug {
                    "rawPositionsSnapshots: snapshot ${snapshot.generation} ready, " +
                            "since ${(Clock.System.now() - t0).inWholeMilliseconds}ms"
                }
                emit(snapshot)
            }
        } finally {
            // Logged both on normal end and on cancellation by the collector.
            logger.debug { "rawPositionsSnapshots: scan ended" }
        }
    }

    /**
     * Baut die Verbindung zu einer TWS/Gateway-Instanz auf (Handschlag) und startet die API.
     *
     * Im Fehlerfall wird sie wieder geschlossen.
     */
    suspend fun openAndStart(
        hostname: String,
        port: Int,
        connectionTimeout: Long = DEFAULT_TIMEOUT,
        clientId: Int = Random.nextInt(1, Int.MAX_VALUE),
        minApiVersion: Int = 170,
        maxApiVersion: Int = 183,
    ) {
        _connectionState.value = TwsConnectionState.Connecting
        try {
            // Verbindungsaufbau mit der eigenen Frist; ein Abbruch (Timeout) führt zu [shutdown]
            val result = withTimeoutOrNull(connectionTimeout.milliseconds) {
                logger.debug { "Opening TWS-Connection (host = $hostname, port = $port..." }
                open(hostname, port, connectionTimeout)
                logger.debug { "TWS-Connection opened." }
                logger.debug { "Connecting TWS-API (clientId = $clientId)..." }
                connect(minApiVersion, maxApiVersion)
                logger.debug { "TWS-API connected. Starting TWS-API ..." }
                try {
                    startApi(clientId)
                } catch (e: ClientIdInUseException) {
                    throw TwsConnectionFailedException(
                        reason = Reason.CLIENT_ID_IN_USE,
                        host = hostname,
                        port = port,
                        cause = e,
                    )
                }
            }

            // A null result can only come from the outer timeout, because a completed block yields
            // the non-null result of startApi.
            if (result == null) {
                throw TwsConnectionFailedException(
                    reason = Reason.TIMEOUT,
                    host = hostname,
                    port = port
                )
            }

            logger.debug {
                "TWS-API (host = $hostname, port = $port, clientId = $clientId) started. " +
                        "API-Version: ${state?.apiVersion}, " +
                        "local TWS-Time: ${state?.twsLocalDateTime}, " +
                        "TWS-TimeZone: ${state?.twsTimeZoneDescription}"
            }
            _connectionState.value = TwsConnectionState.Connected

            // Zeitzone vorab auflösen; ein Fehler dabei ist nicht fatal
            try {
                // Reading timeZone resolves it now. An error here must not undo a connection that
                // is already established, so it is ignored.
                state?.timeZone
            } catch (e: Throwable) {
                Unit
            }
        } catch (e: Throwable) {
            // On any failure, including a timeout or a rejected client id, the partly built
            // connection is torn down and the original exception is rethrown.
            _connectionState.value = TwsConnectionState.Disconnected
            logger.info { "Failed to open TWS-Connection: $e" }
            shutdown()
            throw e
        }
    }

    /** Öffnet die Verbindung zu TWS und registriert deren Lebensdauer */
    private suspend fun open(
        hostname: String,
        port: Int,
        connectionTimeout: Long = DEFAULT_TIMEOUT,
    ): TwsSocketConnection {
        TwsConnectionFailedException.runAndWrap(hostname, port) {
            // Vorherige Verbindung inkl. Tochterarbeit abräumen
            connectionJob?.cancel()
            // As a child of job, each connection's lifetime ends when job is cancelled. Being a
            // supervisor, a failing child does not cancel its siblings.
            connectionJob = SupervisorJob(job)
            connectionScope = CoroutineScope(
                connectionJob!! + Dispatchers.IO + CoroutineName("TWS-Connection") +
                        CoroutineExceptionHandler { ctx, exception ->
                            if (exception is CancellationException) return@CoroutineExceptionHandler

                            logger.error(exception) { "Exception in connectionScope (ctx = $ctx)" }
                        }
            )

            state = TwsCommunicationState()

            // A selector from an earlier open is closed before the new one replaces it.
            selector?.close()
            val sel = SelectorManager(Dispatchers.IO)
            selector = sel

            // The socket connect has its own limit with the same value. Hitting it is reported as
            // a TIMEOUT failure, not as a null socket.
            val sock = withTimeoutOrNull(connectionTimeout.milliseconds) {
                aSocket(sel).tcp().connect(hostname, port)
            }

            if (sock == null) {
                throw TwsConnectionFailedException(reason = Reason.TIMEOUT, host = hostname, port = port)
            }

            socket = sock

            val steamFromTws = TwsSocketChannelInputStream(sock.openReadChannel())
            // autoFlush is off, so written bytes stay buffered until the writer flushes them.
            streamToTwsNullable = TwsSocketChannelOutputStream(sock.openWriteChannel(autoFlush = false))

            // Nachgelagerte Flanke mit großem Puffer.
            val eventsInner = MutableSharedFlow<Result<TwsResponse>>(
                extraBufferCapacity = 65536,
            )
            /**
             * Endezielpunkt: abgeschlossen, wenn der Leser endet oder die Verbindung lokal geschlossen wird.
             */
            val terminated = CompletableDeferred<Throwable>()
            this@TwsSocketConnection.terminated = terminated
            // Subscribers see the buffered responses, and their collection finishes once
            // terminated is completed.
            eventsNullable = TerminatingSharedFlow(eventsInner, terminated)

            // Der Leser läuft im [connectionScope] und endet mit dessen Abbruch.
            val scope = connectionScope!!
            scope.launch(CoroutineName("TWS-Reader")) {
                try {
                    steamFromTws.toResponseFlow(state!!).collect { response ->
                        recordBrokerLink(response)
                        // With 65536 buffered entries, emit suspends the reader only once that
                        // buffer is full. It does not drop responses.
                        eventsInner.emit(Result.success(response))
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that a local close ends the reader quietly. Any
                    // other read error is first sent to subscribers as a failure and then ends the
                    // event flow.
                    throw e
                } catch (e: Throwable) {
                    eventsInner.emit(Result.failure(e))
                    terminated.complete(e)
                    // The transport is gone, so the connection is torn down. This runs outside the
                    // reader's own job, so joining that job does not wait on itself.
                    val readerJob = scope.coroutineContext[Job]
                    CoroutineScope(this@TwsSocketConnection.job + Dispatchers.IO).launch {
                        if (connectionJob === readerJob) {
                            runCatching { shutdown() }.onFailure {
                                logger.debug(it) { "shutdown() nach Lesefehler fehlgeschlagen" }
                            }
                        }
                    }
                }
            }
        }
        return this
    }

    private suspend fun connect(
        minApiVersion: Int = 170,
        maxApiVersion: Int = 183,
    ) = executeCommand(ConnectCommand(minApiVersion, maxApiVersion))

    private suspend fun startApi(
        clientId: Int,
        optionalCapabilities: String? = null
    ) = executeCommand(StartApiCommand(clientId, optionalCapabilities))

    /** Schließt die Verbindung blockierend. */
    override fun close(): Unit = runBlocking { shutdown() }

    /**
     * Sauberes Herunterfahren
     *
     * Wird durch [shutdownMutex] abgegrenzt; zwei gleichzeitige Schließungen desselben
     * Objekts schließen nicht doppelt.
     */
    suspend fun shutdown() {
        val isOwner: Boolean
        val waitFor: CompletableDeferred<Unit>
        shutdownMutex.withLock {
            val inProgress = shutdownInProgress
            if (inProgress != null) {
                isOwner = false; waitFor = inProgress
            } else {
                // Shutdown is idempotent: if nothing was ever opened or everything is already
                // cleared, it returns at once without touching the connection state.
                if (socket == null && selector == null && connectionJob == null
                    && state == null && streamToTwsNullable == null && eventsNullable == null
                ) return
                isOwner = true; waitFor = CompletableDeferred()
                shutdownInProgress = waitFor
            }
        }

        if (!isOwner) {
            // A second caller does not close anything itself; it waits until the owning shutdown
            // signals completion and then returns.
            waitFor.await(); return
        }

        // Ohne Abbruchmöglichkeit ausführen, damit die Schließarbeit samt Freigabe auch dann
        // fertig wird, wenn der Aufrufer abgebrochen wird.
        withContext(NonCancellable) {
            try {
                doShutdown()
                waitFor.complete(Unit)
            } catch (t: Throwable) {
                // The waiters are released even when closing fails, so they never hang on a failed
                // shutdown; the failure goes only to the owner.
                waitFor.complete(Unit)
                throw t
            } finally {
                // The marker is cleared under the lock so that a later open followed by shutdown
                // can run a fresh shutdown.
                shutdownMutex.withLock { shutdownInProgress = null }
            }
        }
    }

    private suspend fun doShutdown() {
        // Consumers see Disconnecting for the whole teardown and Disconnected only after all
        // fields are cleared.
        _connectionState.value = TwsConnectionState.Disconnecting
        logger.debug { "Closing TWS-Connection ..." }

        runCatching { socket?.close() }.onFailure {
            logger.debug(it) { "Socket.close() fehlgeschlagen" }
        }
        socket = null

        runCatching { selector?.close() }.onFailure {
            logger.debug(it) { "Selector.close() fehlgeschlagen" }
        }
        selector = null

        // Endezielpunkt vor dem Abbruch des Verbindungs-Jobs abschließen.
        terminated?.complete(TwsDisconnectedException("TWS-Verbindung lokal geschlossen"))
        terminated = null

        // Lebensdauer komplett beenden (abgeleitete [connectionScope] mit beendet)
        val jobToJoin = connectionJob
        connectionJob = null
        connectionScope = null
        jobToJoin?.let {
            it.cancel()
            // Nur begrenzt auf das Ende des Jobs warten
            val finished = withTimeoutOrNull(SHUTDOWN_JOIN_TIMEOUT) { it.join() }
            if (finished == null) {
                logger.warn {
                    "TWS-Connection: Verbindungs-Job nach $SHUTDOWN_JOIN_TIMEOUT nicht beendet " +
                            "– Transport ist geschlossen, Aufräumen läuft weiter"
                }
            }
        }
        // Cleared only after the job has been cancelled, so the reader no longer uses these
        // streams. From here on, streamToTws and events throw until the next open.
        streamToTwsNullable = null
        eventsNullable = null

        // Nullsetzen des Protokoll-Zustands. Dieser ist erst wieder nach neuem open verfügbar.
        state = null
        _connectionState.value = TwsConnectionState.Disconnected
        logger.debug { "TWS-Connection closed." }
    }

    /**
     * `true`, sobald der API-Handschlag die Server-Version geliefert hat
     * ([TwsCommunicationState.apiVersion] != null).
     */
    val isConnected: Boolean get() = state?.apiVersion != null

    /** Führt einen Befehl am Transport aus und liefert das Ergebnis. */
    suspend fun <RESULT> executeCommand(cmd: TwsCommand<RESULT>): RESULT {
        logger.debug { "Executing command: $cmd" }
        // Requires an open connection. Both streamToTws and state!! throw otherwise.
        return cmd.execute(streamToTws, events, state!!)
    }

    /** Versendet eine Anfrage an TWS. */
    suspend fun sendRequest(request: TwsRequest) {
        // Same precondition as executeCommand: the connection must be open.
        RequestParser.writeRequest(streamToTws, request, state!!)
    }

    /**
     * Broker-Anbindungsstand nach der jüngsten Systemmeldung.
     *
     * `null` ist anfänglich;
     * `false` erscheint, sobald der Broker die Verbindung verliert;
     * `true` liegt vor, sobald die Verbindung wieder gemeldet wird.
     */
    private val _brokerLink = MutableStateFlow<Boolean?>(null)
    val brokerLink: StateFlow<Boolean?> = _brokerLink

    /**
     * `true` für die Systemmeldung 1101 (Verbindung wiederhergestellt, Abonnements verloren).
     */
    private fun TwsResponse.isSubscriptionsLost(): Boolean =
        this is ErrorMessageResponse &&
                (requestId ?: -1) == -1 && errorCode == 1101

    /**
     * Aktualisiert [brokerLink] anhand einer Systemmeldung (`requestId = -1`).
     */
    private fun recordBrokerLink(response: TwsResponse) {
        // A missing requestId counts as -1, that is, as a system message.
        if (response is ErrorMessageResponse && (response.requestId ?: -1) == -1) {
            when (response.errorCode) {
                // Only these codes and 1100 change the link state. All other codes leave it
                // unchanged.
                2104, 2106, 2158, 1101, 1102 -> _brokerLink.value = true

                1100 -> _brokerLink.value = false
            }
        }
    }

    /** Liest fortlaufend Antworten aus dem Strom von TWS. */
    private fun TwsInputStream.toResponseFlow(state: TwsCommunicationState): Flow<TwsResponse> = flow {
        // The loop never ends by itself; it stops only through a read exception or cancellation of
        // the reader.
        while (true) {
            emit(ResponseParser.readResponse(this@toResponseFlow, state))
        }
    }

    companion object {
        internal val logger = KotlinLogging.logger {}
        private const val DEFAULT_TIMEOUT = 5_000L
        private val SHUTDOWN_JOIN_TIMEOUT = 5.seconds

        /** Öffnet und authentifiziert die Verbindung zu einer TWS/Gateway-Instanz. */
        suspend fun openAndStart(
            hostname: String,
            port: Int,
            connectionTimeout: Long = DEFAULT_TIMEOUT,
            clientId: Int = Random.nextInt(1, Int.MAX_VALUE),
            minApiVersion: Int = 170,
            maxApiVersion: Int = 183,
        ): TwsSocketConnection = TwsSocketConnection().apply {
            // The instance is returned only after a successful handshake. On failure openAndStart
            // has already shut it down and rethrows.
            openAndStart(
                hostname = hostname,
                port = port,
                connectionTimeout = connectionTimeout,
                clientId = clientId,
                minApiVersion = minApiVersion,
                maxApiVersion = maxApiVersion
            )
        }

        /**
         * Benutzt die Verbindung zu einer TWS/Gateway-Instanz und unterbricht diese nach Beendigung.
         */
        suspend fun <RESULT> use(
            hostname: String = "127.0.0.1",
            port: Int,
            clientId: Int = Random.nextInt(1, Int.MAX_VALUE),
            connectionTimeoutMillis: Long = DEFAULT_TIMEOUT,
            block: suspend (TwsSocketConnection) -> RESULT,
        ): RESULT {
            val con = openAndStart(hostname, port, connectionTimeoutMillis, clientId)

            return try {
                block(con)
            } catch (t: Throwable) {
                // On failure the connection is closed before the exception propagates. The also
                // below closes it only on success, so each path closes exactly once.
                con.close()
                throw t
            }.also { con.close() }
        }
    }
}
