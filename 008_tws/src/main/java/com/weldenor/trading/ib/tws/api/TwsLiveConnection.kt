package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.command.ContractDetailsCommand
import com.weldenor.trading.ib.tws.api.command.MarketDataTypeCommand
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * Selbstheilende TWS-Verbindung.
 *
 * Ein Supervisor hält eine Socket-Verbindung offen und baut sie nach einem Abbruch
 * automatisch wieder auf. Ist die TWS bei [connect] noch nicht erreichbar, wird im
 * Abstand von `retryInterval` weiter versucht. Der Zustand lässt sich über
 * [connectionPhase] bzw. [phase] beobachten.
 *
 * Befehle werden über [executeCommand] ausgeführt; ohne aktive Verbindung wird
 * [TwsDisconnectedException] geworfen.
 *
 * @param host Rechner, auf dem die TWS läuft.
 * @param port TWS-Port.
 * @param clientId Verbindungs-ID.
 * @param marketDataType Standard: [MarketDataType.FROZEN].
 *   `null`: Marktdaten-Typ unverändert lassen.
 */
class TwsLiveConnection(
    private val host: String = "127.0.0.1",
    private val port: Int,
    private val clientId: Int = Random.nextInt(1, Int.MAX_VALUE),
    private val retryInterval: Duration = 1.seconds,
    internal val heartbeatInterval: Duration = 5.seconds,
    internal val heartbeatTimeout: Duration = 1500.milliseconds,
    private val marketDataType: MarketDataType? = MarketDataType.FROZEN,
    parentContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : TwsConnection() {

    /** Vom Aufrufer gewünschter Zielzustand: verbunden halten bzw. getrennt halten. */
    private enum class Target { CONNECTED, DISCONNECTED }

    private val scope = CoroutineScope(parentContext + CoroutineName("ReconnectingTws"))
    private val target = MutableStateFlow(Target.DISCONNECTED)

    // Wird nur vom Supervisor geschrieben und von Aufrufer-Threads gelesen.
    @Volatile
    private var currentConnection: TwsSocketConnection? = null

    private val _phase = MutableStateFlow<ConnectionPhase>(ConnectionPhase.Disconnected)
    val phase: StateFlow<ConnectionPhase> = _phase

    /** Letzter Fehler beim Verbindungsaufbau. */
    @Volatile
    var lastConnectFailure: Throwable? = null
        private set

    // Überdauert alle einzelnen Socket-Verbindungen.
    private val _events = MutableSharedFlow<Result<TwsResponse>>(extraBufferCapacity = 256)
    override val events: SharedFlow<Result<TwsResponse>> = _events

    @Volatile
    override var generation: Int = 0
        private set

    init {
        // Der Supervisor folgt dem Zielzustand; ein Wechsel bricht die laufende Phase ab.
        scope.launch {
            // collectLatest cancels a running maintainConnection as soon as the target changes, so
            // disconnect() interrupts a pending delay or supervision at once.
            target.collectLatest { wanted ->
                when (wanted) {
                    Target.CONNECTED -> maintainConnection()
                    Target.DISCONNECTED -> setPhase(ConnectionPhase.Disconnected)
                }
            }
        }
    }

    /** Baut die Verbindung auf und hält sie dauerhaft. */
    fun connect() {
        target.value = Target.CONNECTED
    }

    /** Trennt die Verbindung nachhaltig: kein automatischer Wiederaufbau. */
    fun disconnect() {
        target.value = Target.DISCONNECTED
    }

    override val connectionPhase: ConnectionPhase
        get() = _phase.value

    /**
     * The setter ignores writes; the state always comes from the current socket and is null while
     * disconnected.
     */
    override var state: TwsCommunicationState?
        get() = currentConnection?.state
        set(state) {}

    /**
     * The target is set before the scope is cancelled; the current socket is closed directly
     * because the cancelled supervisor may not reach its own cleanup.
     */
    override fun close() {
        target.value = Target.DISCONNECTED
        scope.cancel()
        // A failure while closing is swallowed so that the reference is still cleared.
        currentConnection?.runCatching { close() }
        currentConnection = null
    }

    /**
     * The connection is looked up when the flow is collected, not when it is created.
     */
    override fun rawPositionsSnapshots(): Flow<RawPositionsSnapshot> = flow {
        val c = currentConnection
            ?: throw TwsDisconnectedException("positions: keine aktive TWS-Verbindung (Phase ${phase.value})")
        emitAll(c.rawPositionsSnapshots())
    }

    override fun transport(): TwsTransport? {
        val con = currentConnection ?: return null
        val communicationState = con.state ?: return null
        // The captured state snapshot stays fixed for this transport; commands go to this socket
        // even after a reconnect replaces it.
        return object : TwsTransport {
            override val state: TwsCommunicationState
                get() = communicationState

            override suspend fun <RESULT> executeCommand(cmd: TwsCommand<RESULT>): RESULT = con.executeCommand(cmd)
        }
    }

    override suspend fun <RESULT> executeCommand(cmd: TwsCommand<RESULT>): RESULT {
        val c = currentConnection ?: throw TwsDisconnectedException("executeCommand: keine aktive TWS-Verbindung (Phase ${phase.value})")
        return try {
            c.executeCommand(cmd)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Fehler einer noch aktiven, verbundenen Verbindung unverändert weiterreichen
            if (currentConnection != c || c.connectionState.value != TwsConnectionState.Connected)
                throw TwsDisconnectedException("executeCommand: Verbindung während der Ausführung verloren", e)
            throw e
        }
    }

    /**
     * Hält die Verbindung dauerhaft: baut sie auf, überwacht sie bis zum Abbruch,
     * räumt auf und versucht es nach `retryInterval` erneut.
     */
    internal suspend fun maintainConnection() {
        var warned = false
        while (currentCoroutineContext().isActive) {
            setPhase(ConnectionPhase.Connecting)
            val con = TwsSocketConnection()
            try {
                val opened = try {
                    con.openAndStart(host, port, clientId = clientId)
                    marketDataType?.let { mdt -> con.executeCommand(MarketDataTypeCommand(mdt)) }
                    true
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    lastConnectFailure = t
                    // Nur den ersten Fehlschlag einer Versuchsreihe melden
                    if (!warned) {
                        logger.warn { "Verbindungsaufbau fehlgeschlagen, versuche es weiter: $t" }
                        warned = true
                    }
                    false
                }
                if (opened) {
                    warned = false
                    // generation rises once per successfully opened socket, so the first
                    // connection gets 1; the tag goes onto the connection before it is published
                    // to callers.
                    generation = generation + 1
                    con.setGenerationTag(generation)
                    currentConnection = con

                    // A broker-link state already reported by the socket wins; only when it is
                    // still unknown is the sentinel contract queried.
                    val linked = con.brokerLink.value ?: probeBrokerLink(con)
                    if (linked) {
                        setPhase(ConnectionPhase.Connected)
                        logger.info { "TWS verbunden (API ${con.state?.apiVersion}, MarketDataType ${marketDataType ?: "unverändert"})" }
                    } else {
                        setPhase(ConnectionPhase.BrokerDisconnected)
                        logger.warn { "TWS verbunden, aber ohne IB-Verbindung (Sentinel-Kontrakt unbekannt) — in der TWS anmelden bzw. den Dialog bestätigen" }
                    }

                    // Returns only when the socket leaves Connected; the finally block then cleans
                    // up and the loop retries after retryInterval.
                    superviseUntilDeath(con)
                }
            } finally {
                // The identity check keeps a stale connection from clearing a newer one; only the
                // connection set in this iteration is removed before closing.
                if (currentConnection == con) {
                    currentConnection = null
                }
                // NonCancellable lets the close finish even when collectLatest cancelled this
                // iteration because the target switched to DISCONNECTED.
                withContext(NonCancellable) { con.close() }
            }
            // With the default of one second, an unreachable TWS is probed about once per second,
            // but only the first failure of a series is logged.
            delay(retryInterval)
        }
    }

    /** Überwacht die Verbindung, bis sie nicht mehr verbunden ist. */
    private suspend fun superviseUntilDeath(con: TwsSocketConnection) {
        coroutineScope {
            // Ereignisse der Socket-Verbindung an den langlebigen Event-Flow weiterreichen
            val forwarder = launch {
                con.events.collect {
                    _events.emit(it)
                    // A request id of -1 marks a code for the whole connection (1100, 1101, 1102).
                    (it.getOrNull() as? ErrorMessageResponse)?.takeIf { r -> r.requestId == -1 }?.let { r -> handleGlobalCode(r.errorCode) }
                }
            }
            // Suspends until the socket leaves Connected; the forwarder is then cancelled so
            // coroutineScope can return.
            con.connectionState.first { it != TwsConnectionState.Connected }
            forwarder.cancel()
        }
    }

    /** Prüft über den Sentinel-Kontrakt, ob die TWS mit IB verbunden ist. */
    private suspend fun probeBrokerLink(con: TwsSocketConnection): Boolean {
        // Any error or a timeout after BROKER_LINK_PROBE_TIMEOUT yields null, and null or an empty
        // result both count as no broker link.
        val found = runCatching {
            withTimeoutOrNull(BROKER_LINK_PROBE_TIMEOUT) { con.executeCommand(ContractDetailsCommand(BROKER_LINK_SENTINEL)) }
        }.getOrNull()
        return !found.isNullOrEmpty()
    }

    /** Wertet globale TWS-Codes aus: 1100 IB-Verbindung verloren, 1101/1102 wiederhergestellt. */
    internal fun handleGlobalCode(code: Int?) {
        when (code) {
            1100 -> setPhase(ConnectionPhase.BrokerDisconnected)
            // Restoration codes only lift BrokerDisconnected; they never move Connecting or
            // Disconnected to Connected.
            1101, 1102 -> if (_phase.value == ConnectionPhase.BrokerDisconnected)
                setPhase(ConnectionPhase.Connected)
        }
    }

    internal fun setPhase(p: ConnectionPhase) {
        _phase.value = p
    }

    companion object {
        /** Kontrakt, dessen Auflösung eine bestehende IB-Verbindung belegt. */
        val BROKER_LINK_SENTINEL: IContract = Contract(
            symbol = "ES",
            secType = "FUT",
            exchange = "CME",
            currency = "USD",
        )
        val BROKER_LINK_PROBE_TIMEOUT: Duration = 5.seconds

        private val logger: KLogger = KotlinLogging.logger {}

        /**
         * Baut eine Verbindung auf und wartet bis [connectTimeout] auf die Phase
         * [ConnectionPhase.Connected]; andernfalls wird aufgeräumt und
         * [TwsConnectionFailedException] geworfen.
         */
        suspend fun openAndStart(
        host: String = "127.0.0.1",
        port: Int,
        clientId: Int = Random.nextInt(1, Int.MAX_VALUE),
        connectTimeout: Duration = 10.seconds,
        heartbeatInterval: Duration = 5.seconds,
        heartbeatTimeout: Duration = 1500.milliseconds,
        marketDataType: MarketDataType? = MarketDataType.FROZEN,
    ): TwsLiveConnection {
        val con = TwsLiveConnection(
            host = host,
            port = port,
            clientId = clientId,
            heartbeatInterval = heartbeatInterval,
            heartbeatTimeout = heartbeatTimeout,
            marketDataType = marketDataType,
        )
        try {
            con.connect()
            // Only Connected counts; a TWS without a broker link stays BrokerDisconnected and runs
            // into this timeout.
            val connected = withTimeoutOrNull(connectTimeout) {
                con.phase.first { it == ConnectionPhase.Connected }
                true
            }
            // A timeout is reported with the last connect error when there is one, keeping its
            // reason for TwsConnectionFailedException and UNKNOWN otherwise; without any error the
            // reason is TIMEOUT.
            if (connected != true) {
                throw when (val cause = con.lastConnectFailure) {
                    null -> TwsConnectionFailedException(
                        TwsConnectionFailedException.Reason.TIMEOUT,
                        host,
                        port,
                    )
                    is TwsConnectionFailedException -> TwsConnectionFailedException(cause.reason, host, port, cause)
                    else -> TwsConnectionFailedException(
                        TwsConnectionFailedException.Reason.UNKNOWN,
                        host,
                        port,
                        cause,
                    )
                }
            }
        } catch (t: Throwable) {
            // Any failure, including cancellation of the caller, shuts down the supervisor so no
            // reconnect loop survives a failed open.
            withContext(NonCancellable) { con.close() }
            throw t
        }
        return con
    }

        /**
         * Öffnet eine Verbindung per [openAndStart], führt [block] aus und schließt
         * die Verbindung danach wieder.
         */
        suspend fun <RESULT> use(
        host: String = "127.0.0.1",
        port: Int,
        clientId: Int = Random.nextInt(1, Int.MAX_VALUE),
        connectTimeout: Duration = 10.seconds,
        heartbeatInterval: Duration = 5.seconds,
        heartbeatTimeout: Duration = 1500.milliseconds,
        marketDataType: MarketDataType? = MarketDataType.FROZEN,
        block: suspend (TwsLiveConnection) -> RESULT,
    ): RESULT = openAndStart(host, port, clientId, connectTimeout, heartbeatInterval, heartbeatTimeout, marketDataType).use {
        block(it)
    }
    }
}
