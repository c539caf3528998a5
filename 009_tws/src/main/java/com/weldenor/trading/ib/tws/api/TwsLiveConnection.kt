package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.command.ContractDetailsCommand
import com.weldenor.trading.ib.tws.api.command.MarketDataTypeCommand
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.MarketDataType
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
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

/**
 * Die Live-TWS-Verbindung: baut die Socket-Verbindung auf und verbindet sich bei einem Abbruch selbstständig **neu** —
 * mit einer festen Wartezeit [retryInterval] zwischen den Versuchen. Sie bleibt verbunden, bis sie über
 * [disconnect]/[close] getrennt wird.
 *
 * - [host] / [port] → Host und Port der TWS/IB-Gateway-Instanz.
 * - [clientId] → ID des API-Clients, unter der die Verbindung bei TWS geführt wird (muss je gleichzeitig verbundenem
 *   Client eindeutig sein). Wird keine angegeben, wird eine **zufällige** ID zwischen 1 und Int.MAX_VALUE gewählt.
 * - [retryInterval] → Wartezeit zwischen Verbindungsversuchen.
 * - [heartbeatInterval] / [heartbeatTimeout] → Sende-Intervall des Heartbeats bzw. Wartezeit auf eine Antwort.
 * - [marketDataType] → wird **direkt nach dem Verbindungsaufbau** gesetzt und gilt damit für alle nachfolgenden
 *   Market-Data-Anfragen (`MarketDataTypeCommand`, [MarketDataType]). Standard [MarketDataType.FROZEN]. `null` →
 *   `MarketDataType`-Command wird nicht gesendet, Marktdatentyp bleibt unverändert. Das Setzen geschieht nach jedem
 *   Verbindungsaufbau, also auch nach einem Neuaufbau.
 * - [parentContext] → Kontext der Verwaltungs-Coroutinen; Standard ist ein eigener SupervisorJob auf Dispatchers.IO.
 *
 * Beobachtung:
 * - [phase] (StateFlow) → aktuelle [ConnectionPhase] der Verbindung.
 * - [state] → TWS-Zustand der aktuellen Verbindung; `null` solange keine Verbindung besteht.
 * - [connectionPhase] → der Momentanwert von [phase] als Property.
 *
 * Die Verbindung besitzt einen eigenen Coroutine-Scope ([scope]); [close] bricht ihn ab.
 */
class TwsLiveConnection(
    private val host: String = "127.0.0.1",
    private val port: Int,
    private val clientId: Int = Random.nextInt(1, Int.MAX_VALUE),
    private val retryInterval: Duration = 1.seconds,
    private val heartbeatInterval: Duration = 5.seconds,
    private val heartbeatTimeout: Duration = 1500.milliseconds,
    private val marketDataType: MarketDataType? = MarketDataType.FROZEN,
    parentContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : TwsConnection() {

    private val scope = CoroutineScope(parentContext + CoroutineName("ReconnectingTws"))

    /** Gewünschter Verbindungszustand: [Target.CONNECTED] hält sich verbunden, [Target.DISCONNECTED] trennt. */
    private val target = MutableStateFlow(Target.DISCONNECTED)

    override val connectionPhase: ConnectionPhase get() = _phase.value

    override val events: SharedFlow<Result<TwsResponse>>
        get() = _events

    /** Aktuelle Verbindungsphase. */
    private val _phase = MutableStateFlow(ConnectionPhase.Disconnected)

    val phase: StateFlow<ConnectionPhase> = _phase
    
    private val _events = MutableSharedFlow<Result<TwsResponse>>(extraBufferCapacity = 256)

    /** Die aktuelle Socket-Verbindung (`null`, solange keine Verbindung besteht). */
    @Volatile
    internal var currentConnection: TwsSocketConnection? = null

    init {
        // Verwaltungs-Schleife: folgt [target] und hält bei CONNECTED die Verbindung (inkl. Neuaufbau) aufrecht.
        scope.launch {
            // collectLatest cancels the running maintainConnection as soon as target changes, so
            // DISCONNECTED stops the loop and its finally block closes the socket.
            target.collectLatest { desired ->
                if (desired == Target.CONNECTED) maintainConnection() else setPhase(ConnectionPhase.Disconnected)
            }
        }
    }

    /** Beginnt die automatische Verbindung (sofern nicht bereits angelegt); baut ggf. neu auf. */
    fun connect() {
        target.value = Target.CONNECTED
    }

    /** Trennt aktiv und stoppt die Wiederverbindung bis zum nächsten [connect]-Aufruf. */
    fun disconnect() {
        target.value = Target.DISCONNECTED
    }

    /** Trennt die Verbindung und bricht ihren Scope ab. */
    override fun close() {
        target.value = Target.DISCONNECTED
        // Cancelling the scope ends the management loop; the connection is then closed here
        // directly as well, since the loop's finally may not have run yet.
        scope.cancel()
        // A failing close is ignored so that the reference is still cleared below.
        currentConnection?.runCatching { close() }
        currentConnection = null
    }

    /** Zustand der aktuellen Verbindung; Setzen wird ignoriert. */
    override var state: TwsCommunicationState?
        get() {
            // Reads the current connection only, so this is null between a drop and the next
            // successful open.
            return currentConnection?.state
        }
        set(value) {}

    /**
     * Führt [cmd] über die **aktuelle** Verbindung aus. Ist gerade keine Verbindung aufgebaut oder bricht sie während
     * der Ausführung ab, wird das in [TwsDisconnectedException] übersetzt.
     */
    override suspend fun <RESULT> executeCommand(cmd: TwsCommand<RESULT>): RESULT {
        // Fails at once without waiting for a reconnect; callers see TwsDisconnectedException
        // during Connecting as well.
        val con = currentConnection ?: throw TwsDisconnectedException("executeCommand: keine aktive TWS-Verbindung (Phase ${_phase.value})")
        return try {
            con.executeCommand(cmd)
        } catch (ce: kotlinx.coroutines.CancellationException) {
            // Cancellation of the caller must stay cancellation so structured concurrency still
            // unwinds; wrapping it would hide the cancel from the parent.
            throw ce // Struktur-Abbruch darf nicht als "Verbindung verloren" umetikettiert werden
        } catch (t: Throwable) {
            // nur als Verbindungsverlust reklassifizieren, wenn die Verbindung tatsächlich nicht mehr aktiv ist — sonst
            // eine genuine Command-Ausnahme weitergeben statt sie fälschlich als "disconnected" zu melden.
            if (currentConnection !== con || con.connectionState.value != TwsConnectionState.Connected) {
                throw TwsDisconnectedException("executeCommand: Verbindung während der Ausführung verloren", t)
            }
            throw t
        }
    }

    internal enum class Target { CONNECTED, DISCONNECTED }

    /**
     * Verwaltungs-Schleife: verbindet, bis die Verbindung abbricht, und verbindet sich dann nach [retryInterval] neu.
     * Wirft [target] dazwischen auf DISCONNECTED, bricht die Schleife (und damit die laufende [TwsSocketConnection]) ab.
     */
    internal suspend fun maintainConnection() {
        // Reset after each successful open, so one long outage logs a single warning rather than
        // one per retry.
        var retryWarningLogged = false // sequentiell (nur diese Coroutine liest/schreibt) → kein Volatile nötig
        while (currentCoroutineContext().isActive) {
            setPhase(ConnectionPhase.Connecting)
            val connection = TwsSocketConnection()
            try {
                val opened = try {
                    connection.openAndStart(host, port, clientId = clientId)
                    // MarketDataType direkt nach dem Verbindungsaufbau setzen → gilt für alle nachfolgenden Anfragen.
                    marketDataType?.let { connection.executeCommand(MarketDataTypeCommand(it)) }
                    true
                } catch (ce: CancellationException) {
                    throw ce
                } catch (t: Throwable) {
                    // nur der erste Fehlschlag einer Fehlschlag-Serie wird als WARN geloggt
                    if (!retryWarningLogged) {
                        logger.warn { "Verbindungsaufbau fehlgeschlagen, versuche es weiter: $t" }
                        retryWarningLogged = true
                    }
                    false
                }
                if (opened) {
                    retryWarningLogged = false // erster Fehlschlag der nächsten Fehlschlag-Serie kriegt wieder das WARN
                    // Published only after the MarketDataType command, so no caller can run a
                    // command on this connection before the market data type is set.
                    currentConnection = connection
                    // Broker-Verbindung bevorzugt aus dem bekannten Zustand der Verbindung, sonst per Sentinel-Abfrage.
                    val linked = connection.brokerLink.value ?: probeBrokerLink(connection)
                    if (linked) {
                        setPhase(ConnectionPhase.Connected)
                        logger.info { "TWS verbunden (API ${connection.state?.apiVersion}, MarketDataType ${marketDataType ?: "unverändert"})" }
                    } else {
                        setPhase(ConnectionPhase.BrokerDisconnected)
                        logger.warn { "TWS verbunden, aber ohne IB-Verbindung (Sentinel-Kontrakt unbekannt) — in der TWS anmelden bzw. den Dialog bestätigen" }
                    }
                    // harrt (strukturiert) aus, bis die laufende Verbindung abbricht.
                    superviseUntilDeath(connection)
                }
            } finally {
                // The identity check keeps a later cycle's connection from being cleared; close
                // runs whether or not opening succeeded, and a failing close is swallowed so the
                // loop still reaches the retry delay.
                if (currentConnection === connection) {
                    currentConnection = null
                }
                connection.runCatching { close() }
            }
            // Also reached after a failed open, so retries are spaced at least retryInterval
            // apart; with the default of 1 second that is about one attempt per second.
            delay(retryInterval)
        }
    }

    /** Wartet, bis die Socket-Verbindung [con] nicht mehr verbunden ist, und reicht bis dahin ihre Antworten weiter. */
    private suspend fun superviseUntilDeath(con: TwsSocketConnection) {
        coroutineScope {
            // The forwarder runs as a child of this scope, so cancelling the loop also stops
            // forwarding; emit suspends once the 256-slot extra buffer is full.
            val forwarder = launch {
                con.events.collect {
                    _events.emit(it)
                    // A request id of -1 marks a code for the whole connection (1100, 1101, 1102).
                    (it.getOrNull() as? ErrorMessageResponse)?.takeIf { r -> r.requestId == -1 }?.let { r -> handleGlobalCode(r.errorCode) }
                }
            }
            // Returns as soon as the state is anything other than Connected; if it already is,
            // this returns at once and the loop retries after retryInterval.
            con.connectionState.first { it != TwsConnectionState.Connected }
            forwarder.cancel()
        }
    }

    /**
     * Prüft über den Sentinel-Kontrakt, ob die TWS mit IB verbunden ist. Fehler und Timeout gelten als nicht verbunden.
     */
    private suspend fun probeBrokerLink(con: TwsSocketConnection): Boolean {
        // A thrown error and a timeout both become null here, and an empty result list also counts
        // as not linked.
        val found = runCatching { withTimeoutOrNull(BROKER_LINK_PROBE_TIMEOUT) { BrokerLinkProbe(con).probe() } }.getOrNull()
        return !found.isNullOrEmpty()
    }

    /** Globale TWS-Codes: `1100` trennt die Broker-Verbindung, `1101`/`1102` stellen sie wieder her. */
    private fun handleGlobalCode(code: Int?) {
        when (code) {
            1100 -> setPhase(ConnectionPhase.BrokerDisconnected)
            // 1101 and 1102 only undo a broker disconnect; they never lift the phase out of
            // Connecting or Disconnected.
            1101, 1102 -> if (_phase.value == ConnectionPhase.BrokerDisconnected) setPhase(ConnectionPhase.Connected)
        }
    }

    internal fun setPhase(newPhase: ConnectionPhase) {
        _phase.value = newPhase
    }

    companion object {
        /** Kontrakt (E-Mini-S&P-Future "ES" an der CME), dessen Abfrage die Verbindung der TWS zu IB prüft. */
        val BROKER_LINK_SENTINEL: IContract = Contract(
            symbol = "ES",
            secType = "FUT",
            exchange = "CME",
            currency = "USD",
        )

        /** Wartezeit auf die Antwort der Sentinel-Abfrage. */
        val BROKER_LINK_PROBE_TIMEOUT: Duration = 5.seconds

        private val logger = KotlinLogging.logger {}

        /**
         * Baut die gehaltene Verbindung auf und wartet höchstens [connectTimeout], bis sie verbunden ist. Gelingt das
         * nicht, wird sie geschlossen und [TwsConnectionFailedException] geworfen.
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
            // retryInterval is not passed here, so the default of 1 second applies.
            val con = TwsLiveConnection(host = host, port = port, clientId = clientId, heartbeatInterval = heartbeatInterval, heartbeatTimeout = heartbeatTimeout, marketDataType = marketDataType)
            con.connect()
            val connected = withTimeoutOrNull(connectTimeout) {
                // BrokerDisconnected does not satisfy this wait, so a TWS without an IB link ends
                // in the timeout and the exception below.
                con.phase.first { it == ConnectionPhase.Connected }
                true
            } ?: false
            if (!connected) {
                // Closing before throwing cancels the scope so the background reconnect loop does
                // not keep running for a caller that never got the instance.
                con.close()
                throw TwsConnectionFailedException(TwsConnectionFailedException.Reason.CONNECT_REFUSED, host, port)
            }
            return con
        }

        /**
         * Komfort: verbindet, führt [block] aus und schließt die Verbindung danach zuverlässig wieder — egal ob der Block
         * normal endet, eine Ausnahme wirft oder die Coroutine abgebrochen wird.
         */
        suspend fun <RESULT> use(
            host: String = "127.0.0.1",
            port: Int,
            clientId: Int = Random.nextInt(1, Int.MAX_VALUE),
            connectTimeout: Duration = 10.seconds,
            heartbeatInterval: Duration = 5.seconds,
            heartbeatTimeout: Duration = 1500.milliseconds,
            marketDataType: MarketDataType? = MarketDataType.FROZEN,
            block: suspend TwsLiveConnection.() -> RESULT
        ): RESULT = openAndStart(host, port, clientId, connectTimeout, heartbeatInterval, heartbeatTimeout, marketDataType).use { it.block() }
    }
}
