package com.weldenor.trading.lot.app.connection

import com.weldenor.trading.common.contract.IContractCatalog
import com.weldenor.trading.common.desk.AccountConfig
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.ConnectionKey
import com.weldenor.trading.common.desk.Connections
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.ISession
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.desk.Selection
import com.weldenor.trading.common.desk.SessionPhase
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging

/**
 * Verwaltet die Verbindung zu TWS.
 * Singleton.
 *
 * Komposition:
 * - [Connections]: besitzt die TWS-Verbindung, connect/disconnect
 * - [Selection]: wählt den aktiven Markt
 * - [LegacyBridge]: liefert den Verbindungsstatus
 * - [PortfolioSync]: synchronisiert die Kontodaten
 *
 * Init-Ablauf:
 * 1. TWS-Session aus App-Settings bauen ([SessionFactory]) und registrieren
 * 2. Bei aktiviertem AutoConnect sofort verbinden
 */
object ConnectionManager : CoroutineScope by CoroutineScope(Dispatchers.IO + catchWithLogging()),
    AppCloseable {

    private val logger = KotlinLogging.logger {}

    /** Die Verbindungen; die Konten der TWS-Sitzung werden als [AccountConfig] gemeldet */
    val connections = Connections(this) { sessions ->
        sessions.flatMapLatest { all ->
            val tws = all[SessionFactory.TWS]
            // With no TWS session registered, an empty account list is reported, never null.
            if (tws == null) flowOf(emptyList())
            else tws.accounts.map { accounts ->
                accounts.map {
                    // The account number serves as both the key and the name, and TWS serves as
                    // both the connection and the session reference.
                    AccountConfig(
                        AccountKey(it.number),
                        it.number,
                        SessionFactory.TWS,
                        SessionFactory.TWS,
                        it.isPaper,
                        null,
                    )
                }
            }
        }
    }

    /**
     * Die TWS-Sitzung als [ISession].
     * Wird beim Start aus den App-Settings gebaut; bei geänderter Konfiguration vor dem
     * nächsten Verbinden (→ [renewSessionIfConfigChanged]) neu gebaut.
     */
    private val currentSession = MutableStateFlow<ISession>(
        SessionFactory.createTwsSession().also { connections.register(SessionFactory.TWS, it) }
    )

    /**
     * This is a read-only view, so only the renew step can replace the session.
     */
    val session: StateFlow<ISession> = currentSession.asStateFlow()

    /** Phase der TWS-Sitzung — folgt dem jeweils aktuellen Austausch */
    val phase: StateFlow<SessionPhase> =
        currentSession.flatMapLatest { it.phase }.stateIn(this, SharingStarted.Eagerly, currentSession.value.phase.value)

    /** Serialisiert den Sitzungsaustausch */
    internal val sessionMutex = Mutex()

    /** Der aktive Markt */
    val activeMarket: Selection<ConnectionKey, Market> = Selection(connections.markets, this)

    /** Die Desks am aktiven Markt, nach Konto-Referenz */
    val desksAtActiveMarket: StateFlow<Map<AccountKey, Desk>> = activeMarket.chosen.flatMapLatest { connectionId ->
        if (connectionId == null) flowOf(emptyMap())
        else connections.desksAt(connectionId).map { desks -> desks.associateBy { it.ref } }
    }.stateIn(this, SharingStarted.Eagerly, emptyMap())

    /** Alle Desks, nach Konto-Referenz */
    val desks: StateFlow<Map<AccountKey, Desk>>
        get() = connections.desks

    /** Der aktive Markt, sofern er gesund ist — sonst null */
    val healthyMarket: Market?
        get() = activeMarket.value.value?.takeIf { it.healthy }

    /** Katalog des gesunden aktiven Markts — sonst null */
    val catalog: IContractCatalog?
        get() = healthyMarket?.catalog

    /** Brücke für den Verbindungsstatus */
    private val bridge = LegacyBridge(session, scope = this)

    /** Sync der Kontodaten */
    private val portfolioSync = PortfolioSync(connections, scope = this)

    /** Kontonummern der aktuellen Sitzung für JavaFX */
    val accounts: ObservableList<String> = FXCollections.observableList(ArrayList<String>())

    /** Verbindungsstatus laut [bridge] */
    val connectedState: StateFlow<Boolean>
        get() = bridge.connectedState

    /**
     * The init block runs after the properties above it, so the connections, the bridge and the
     * account list already exist. autoConnectEnabled is a getter without a backing field, so
     * reading it here is valid.
     */
    init {
        AppLifecycle.register(this)

        // Kontonummern der aktuellen Sitzung auf dem FX-Thread spiegeln
        launch {
            // flatMapLatest drops the old session's account stream on a swap, and the observable
            // list is only changed on the FX thread.
            currentSession.flatMapLatest { it.accounts }.collect { accountList ->
                fx { accounts.setAll(accountList.map { it.number }) }
            }
        }

        if (autoConnectEnabled) {
            logger.info { "AutoConnect: Verbindungswunsch gesetzt" }
            connect()
        }
    }

    /** AutoConnect laut Vorkonfiguration */
    val autoConnectEnabled: Boolean
        get() = PreConfiguration.state.value.let { it.twsAutoConnect }

    /**
     * Returns at once; the renew and connect steps run in this scope on the IO dispatcher.
     */
    fun connect() {
        launch {
            // Only the check and swap hold the mutex; connecting runs after it is released, so it
            // always uses whichever session the swap left registered.
            sessionMutex.withLock { renewSessionIfConfigChanged() }
            connections.connect(SessionFactory.TWS)
        }
    }

    /**
     * Disconnecting does not rebuild the session; changed settings take effect on the next
     * connect.
     */
    fun disconnect() {
        connections.disconnect(SessionFactory.TWS)
    }

    /**
     * Testet die aktuelle Sitzung gegen die App-Settings — wenn sie nicht mehr passt,
     * wird die Sitzung neu gebaut und registriert.
     *
     * **Nur wenn die Sitzung gerade weder läuft noch beschäftigt ist** — sonst bleibt
     * die alte Sitzung bis nach dem Trennen. Wird von [connect] unter dem
     * [sessionMutex] aufgerufen.
     */
    internal fun renewSessionIfConfigChanged() {
        val old = currentSession.value

        // If the settings still match, the running session is kept untouched.
        if (SessionFactory.matchesConfig(old)) return

        val phase = old.phase.value
        // A session is swapped only while it is neither up nor busy. Otherwise the old session
        // stays registered, and the next connect after disconnecting checks the settings again.
        if (phase.isUp.not() && phase.isBusy.not()) {
            // The key is unregistered before the fresh session is registered under the same key,
            // so the key never points to two sessions at once.
            connections.unregister(SessionFactory.TWS)
            val fresh = SessionFactory.createTwsSession()
            connections.register(SessionFactory.TWS, fresh)
            // Publishing the fresh session last makes phase, accounts and the bridge switch to it
            // through flatMapLatest, only once it is already registered.
            currentSession.value = fresh
            logger.info { "TWS-Settings geändert — Sitzung neu gebaut: ${fresh.label}" }
        } else {
            logger.warn { "TWS-Settings geändert, Sitzung läuft aber ($phase) — Austausch erst nach dem Trennen" }
        }
    }

    /**
     * Cancelling first stops the collectors, so no flow reacts while the bridge and the
     * connections are being released.
     */
    override fun close() {
        // Ablauf im Close: erst canceln, dann Brücke freigeben und Verbindungen schließen.
        this.cancel()
        bridge.release()
        connections.close()
    }
}
