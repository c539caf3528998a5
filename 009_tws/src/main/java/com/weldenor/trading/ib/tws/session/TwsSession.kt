package com.weldenor.trading.ib.tws.session

import com.weldenor.trading.common.contract.IContractCatalog
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.IPortfolioManager
import com.weldenor.trading.common.contract.IPriceManager
import com.weldenor.trading.common.desk.ISession
import com.weldenor.trading.common.desk.SessionAccount
import com.weldenor.trading.common.desk.SessionEvent
import com.weldenor.trading.common.desk.SessionPhase
import com.weldenor.trading.ib.tws.api.ConnectionPhase
import com.weldenor.trading.ib.tws.api.TwsConnectionFailedException
import com.weldenor.trading.ib.tws.api.TwsLiveConnection
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.contract.cache.CachePolicy
import com.weldenor.trading.ib.tws.contract.ib.ITwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsConnectionProvider
import com.weldenor.trading.ib.tws.contract.ib.TwsContractCatalog
import com.weldenor.trading.ib.tws.contract.ib.TwsPortfolioManager
import com.weldenor.trading.ib.tws.order.TwsOrderManager
import com.weldenor.trading.ib.tws.price.TwsPriceManager

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Live-Session gegen eine Trader Workstation oder ein IB Gateway — eine
 * Realisierung von [ISession]; die Kontoliste kommt **aus der API**.
 *
 * Der *Aufbau* läuft ausschließlich über [connection]; dieser Klasse bleibt die
 * Auslegung in die Sessionsprache der Desk und, sobald die Konten geladen sind,
 * das Anheften der Rollen.
 *
 * Diese Klasse ist auch die einzige, die [ConnectionPhase] ↔ [SessionPhase]
 * übersetzt.
 *
 * Die Konstruktion verbindet nicht: erst [ISession.connect] stößt den Aufbau an.
 *
 * @param host Rechnername der TWS.
 * @param port Port der TWS.
 * @param clientId Verbindungs-Id.
 * @param label Anzeigename; standardmäßig Koordinaten und Client-Id.
 * @param cachePolicy Cache-Politik der Rollen; standardmäßig [CachePolicy.InMemory].
 * @param marketDataType Marktdatentyp der Verbindung; standardmäßig [MarketDataType.FROZEN].
 * @param catalogFactory Erzeugt den Vertragskatalog; standardmäßig [TwsContractCatalog].
 * @param parentContext Elternkontext; standardmäßig ein SupervisorJob auf [Dispatchers.IO].
 */
class TwsSession(
    val host: String,
    val port: Int,
    val clientId: Int,
    override val label: String = "TWS $host:$port · Client $clientId",
    private val cachePolicy: CachePolicy = CachePolicy.InMemory,
    marketDataType: MarketDataType? = MarketDataType.FROZEN,
    private val catalogFactory: (ITwsConnectionProvider, CachePolicy, CoroutineContext) -> TwsContractCatalog =
        ::TwsContractCatalog,
    parentContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : ISession {

    private val scope: CoroutineScope = CoroutineScope(parentContext + CoroutineName("TwsSession-$label"))

    /** Das Drahtglied — Aufbau und Phase gehören ihr, nicht der Session. */
    val connection: TwsLiveConnection =
        TwsLiveConnection(host, port, clientId, marketDataType = marketDataType)

    private val _phase = MutableStateFlow<SessionPhase>(SessionPhase.Disconnected)
    override val phase: StateFlow<SessionPhase> = _phase.asStateFlow()

    /**
     * Without replay, emissions with no active collector are lost; the 64 extra slots let emit
     * return without suspending while slow collectors catch up.
     */
    private val _events = MutableSharedFlow<SessionEvent>(extraBufferCapacity = 64)
    override val events: SharedFlow<SessionEvent> = _events.asSharedFlow()

    private val _accounts = MutableStateFlow<List<SessionAccount>>(emptyList())
    override val accounts: StateFlow<List<SessionAccount>> = _accounts.asStateFlow()

    // Die Rollen: angeheftet nach dem Laden der Konten, abgebaut bei Trennung.
    private var contractCatalog: TwsContractCatalog? = null
    private var priceManager: TwsPriceManager? = null
    private var orderManager: TwsOrderManager? = null
    private var portfolioManager: TwsPortfolioManager? = null

    init {
        scope.launch {
            // Phases pass through in order: Connected is published first, and Ready only after
            // loadAccounts has built the roles, so Connected alone never means the roles exist.
            connection.phase.collect { twsPhase ->
                setPhase(translate(twsPhase))
                // Jeder (Wieder-)Aufbau ist die Gelegenheit, die Beteiligten
                // neu zu verlesen: Konten und Rollen kommen mit der Verbindung.
                if (twsPhase == ConnectionPhase.Connected) loadAccounts()
            }
        }
    }

    override val catalog: IContractCatalog? get() = contractCatalog
    override val prices: IPriceManager? get() = priceManager
    override val orders: IOrderManager? get() = orderManager
    override val portfolio: IPortfolioManager? get() = portfolioManager

    override suspend fun connect() {
        when (phase.value) {
            is SessionPhase.Ready -> return
            // Der Aufbau läuft ohnehin — nur mitwarten, nicht doppelt starten.
            is SessionPhase.Connecting -> logger.info { "$label: Aufbau läuft bereits, warte mit" }
            else -> {
                logger.info { "verbinde $label" }
                // Connecting is set before connection.connect() so a second caller in the meantime
                // takes the Connecting branch and only waits.
                setPhase(SessionPhase.Connecting)
                connection.connect()
            }
        }
        // Binnen [CONNECT_TIMEOUT] muss die Session bereit oder eingeschränkt sein.
        try {
            withTimeout(CONNECT_TIMEOUT) {
                // Connected is not enough to return, because the roles are attached only on the
                // way to Ready; DataImpaired also ends the wait, so the caller must check the
                // phase before using the roles.
                phase.first { it is SessionPhase.Ready || it is SessionPhase.DataImpaired }
            }
        } catch (e: Exception) {
            // Der Aufbau läuft weiter; nur das Warten endet.
            logger.info { "$label: nicht binnen $CONNECT_TIMEOUT bereit (Aufbau läuft weiter)" }
            // Catching Exception also catches TimeoutCancellationException, which classify maps to
            // PreconditionMissing: the Failed phase carries its text and remedy to the connect button.
            if (e is TimeoutCancellationException) setPhase(classify(e, host, port))
            throw e
        }
    }

    override suspend fun disconnect() {
        // The roles are removed before the wire is cut, so callers see null roles rather than
        // roles on a dead connection.
        tearDownRoles()
        connection.disconnect()
        // Höchstens [DISCONNECT_TIMEOUT] auf die Trennung warten; bleibt sie
        // aus, wird der Fehler geschluckt.
        runCatching {
            // If Disconnected does not arrive within DISCONNECT_TIMEOUT, the timeout is swallowed
            // and disconnect returns normally.
            withTimeout(DISCONNECT_TIMEOUT) { phase.first { it == SessionPhase.Disconnected } }
        }
    }

    /** Verabschiedet die Session und deren Coroutine-Bezirk. */
    override fun close() {
        tearDownRoles()
        connection.close()
        // Cancelling the scope also stops the phase collector started in init, so no loadAccounts
        // can run after close.
        scope.cancel()
    }

    // Heftet die Rollen einmalig an die Verbindung an.
    private fun buildRoles() {
        // Building is idempotent: if the connection reports Connected again without an intervening
        // teardown, the existing roles stay. After tearDownRoles they are rebuilt on the next
        // Connected.
        if (contractCatalog != null) return
        val catalog = catalogFactory(
            TwsConnectionProvider(connection),
            cachePolicy,
            // Eigener SupervisorJob unter dem Job der Session.
            scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]),
        )
        contractCatalog = catalog
        priceManager = TwsPriceManager(catalog)
        orderManager = TwsOrderManager(catalog)
        portfolioManager = TwsPortfolioManager(catalog)
    }

    private fun tearDownRoles() {
        // Die Order-Rolle wird als erste geschlossen.
        orderManager?.close()
        orderManager = null
        priceManager = null
        portfolioManager = null
        // The catalog is closed only after the roles that depend on it have been released.
        contractCatalog?.close()
        // Die Kontoliste bleibt bestehen.
        contractCatalog = null
    }

    private suspend fun loadAccounts() {
        runCatching { connection.managedAccounts() }
            .onSuccess { numbers ->
                val discovered = numbers.map { SessionAccount(number = it, isPaper = it.startsWith("D")) }
                // The account list is published before the event, so a listener reacting to
                // AccountsDiscovered already sees it in accounts.
                _accounts.value = discovered
                _events.emit(SessionEvent.AccountsDiscovered(discovered))
                logger.info { "$label: ${discovered.size} Konten gemeldet" }
                buildRoles()
                setPhase(SessionPhase.Ready)
            }
            .onFailure { e ->
                // Verbunden ist die Sitzung schon — nur ihre Konten fehlen.
                logger.warn(e) { "$label: Konten konnten nicht geladen werden" }
                // On failure no roles are built; the session stays connected but impaired, and any
                // accounts from an earlier load remain.
                setPhase(SessionPhase.DataImpaired(e.message ?: "Konten nicht abrufbar"))
            }
    }

    private suspend fun setPhase(next: SessionPhase) {
        val previous = _phase.value
        // Repeated phases are ignored, so PhaseChanged is emitted only on a real change and never
        // with previous equal to next.
        if (previous == next) return
        _phase.value = next
        _events.emit(SessionEvent.PhaseChanged(previous, next))
    }

    // Der einzige Ort, an dem ConnectionPhase in SessionPhase übersetzt wird.
    private fun translate(twsPhase: ConnectionPhase): SessionPhase = when (twsPhase) {
        ConnectionPhase.Disconnected -> SessionPhase.Disconnected
        ConnectionPhase.Connecting -> SessionPhase.Connecting
        ConnectionPhase.Connected -> SessionPhase.Connected
        // The socket to the TWS is still open here, so this is an impairment rather than a
        // disconnect.
        ConnectionPhase.BrokerDisconnected -> SessionPhase.DataImpaired("Die TWS hat ihre Verbindung zu IB verloren")
    }

    companion object {
        private val logger = KotlinLogging.logger {}

        // Höchstdauer, bis die Session bereit ist.
        val CONNECT_TIMEOUT = 15.seconds

        // Höchstdauer des Wartens auf die Trennung.
        val DISCONNECT_TIMEOUT = 5.seconds

        /**
         * Übersetzt einen Fehlschlag des Aufbaus in die Fehlersprache der Desk:
         * ein Timeout ist eine *Vorbedingung* (läuft eine TWS?), eine
         * unauflösbare Adresse ein *permanenter* Fehler, Unbekanntes ein
         * transienter.
         */
        fun classify(e: Throwable, host: String, port: Int): SessionPhase.Failed = when (e) {
            is TimeoutCancellationException -> SessionPhase.Failed.PreconditionMissing(
                message = "Keine Antwort innerhalb von $CONNECT_TIMEOUT",
                remedy = "Läuft auf $host:$port wirklich eine TWS? Bei vorgeschaltetem Proxy prüfen, " +
                    "ob dahinter die TWS erreichbar ist.",
                cause = e,
            )
            is TwsConnectionFailedException -> when (e.reason) {
                TwsConnectionFailedException.Reason.CONNECT_REFUSED -> SessionPhase.Failed.PreconditionMissing(
                    message = "Auf ${e.twsHost}:${e.twsPort} antwortet nichts",
                    remedy = "TWS oder Gateway starten und in den Einstellungen die API aktivieren. " +
                        "Bei vorgeschaltetem Logging-Proxy: Proxy neu starten.",
                    cause = e,
                )
                // An unresolvable name will not fix itself on retry, unlike the other reasons,
                // which depend on a running TWS.
                TwsConnectionFailedException.Reason.HOSTNAME_UNRESOLVABLE -> SessionPhase.Failed.Permanent(
                    message = "Der Rechnername „${e.twsHost}“ ist nicht auflösbar",
                    remedy = "Adresse prüfen",
                    cause = e,
                )
                TwsConnectionFailedException.Reason.BIND_ERROR -> SessionPhase.Failed.PreconditionMissing(
                    message = "Lokaler Port ist belegt",
                    cause = e,
                )
                // Wie der eigene Timeout: eine Vorbedingung.
                TwsConnectionFailedException.Reason.TIMEOUT -> SessionPhase.Failed.PreconditionMissing(
                    message = "Keine Antwort von ${e.twsHost}:${e.twsPort} innerhalb der Wartezeit",
                    remedy = "Läuft auf ${e.twsHost}:${e.twsPort} wirklich eine TWS? Bei vorgeschaltetem " +
                        "Proxy prüfen, ob dahinter die TWS erreichbar ist.",
                    cause = e,
                )
                // Unknown reasons are treated as transient, as is any exception that is not a
                // TwsConnectionFailedException.
                TwsConnectionFailedException.Reason.UNKNOWN -> SessionPhase.Failed.Transient(
                    message = e.message ?: "Verbindung fehlgeschlagen",
                    cause = e,
                )
            }
            else -> SessionPhase.Failed.Transient(
                message = e.message ?: e::class.simpleName ?: "Verbindung fehlgeschlagen",
                cause = e,
            )
        }
    }
}
