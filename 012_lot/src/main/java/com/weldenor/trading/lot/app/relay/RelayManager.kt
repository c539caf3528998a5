/*
 * Hosts the desktop side of the remote relay as a process-wide singleton. ensureStarted builds a
 * command registry, a dispatcher that routes statistics and heart-rate commands to their own
 * hosts, and a DesktopRelayEngine. It then launches jobs that feed that engine with desktop
 * status, daily P&L, connection state and session changes. Start, stop and heart-rate control are
 * serialized by engineMutex, and stopLocked tears everything down in a fixed order. The allowlist
 * is observed from init onward, so the controller list in state stays current even while no engine
 * runs. close stops hosting, closes the HTTP client and cancels the object's own scope.
 */
package com.weldenor.trading.lot.app.relay

import kotlin.time.Duration.Companion.seconds
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.business.account.AccountFigure
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.business.account.AccountManager
import com.weldenor.trading.lot.business.account.AccountFiguresState
import com.weldenor.trading.lot.business.account.AccountInfo
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.command.MutableCommandRegistry
import com.weldenor.trading.lot.relay.crypto.Base64Url
import com.weldenor.trading.lot.relay.crypto.JcaCryptoProvider
import com.weldenor.trading.lot.relay.engine.DesktopEngineConfig
import com.weldenor.trading.lot.relay.engine.DesktopRelayEngine
import com.weldenor.trading.lot.relay.engine.KtorRelayConnector
import com.weldenor.trading.lot.relay.engine.PairingApprovalGate
import com.weldenor.trading.lot.relay.engine.PairingFlow
import com.weldenor.trading.lot.relay.ports.AllowedController
import com.weldenor.trading.lot.relay.ports.AuditEntry
import com.weldenor.trading.lot.relay.ports.AuditSink
import com.weldenor.trading.lot.relay.ports.CommandDispatcher
import com.weldenor.trading.lot.relay.ports.ConfirmationGate
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import com.weldenor.trading.lot.relay.ports.PairStatus
import com.weldenor.trading.lot.relay.protocol.ProtocolCrypto
import com.weldenor.trading.lot.relay.protocol.sanitizeLabel
import com.weldenor.trading.lot.relayclient.HeartRateProtocol
import com.weldenor.trading.lot.relayclient.LotEventConfig
import com.weldenor.trading.lot.relayclient.LotStatsCommands
import com.weldenor.trading.lot.relayclient.desktop.HeartRateRecordingBatch
import com.weldenor.trading.lot.relayclient.desktop.HeartRateSessionState
import com.weldenor.trading.lot.relayclient.desktop.HeartRateSubscriptionHost
import com.weldenor.trading.lot.relayclient.desktop.LotEventPublisher
import com.weldenor.trading.lot.relayclient.desktop.LotPolicyConfig
import com.weldenor.trading.lot.relayclient.desktop.RemoteTransitionNotifier
import com.weldenor.trading.lot.relayclient.desktop.StatsSubscriptionHost
import com.weldenor.trading.lot.relayclient.desktop.lotCommandPolicy
import com.weldenor.trading.lot.relayclient.desktop.registerLotCommands
import com.weldenor.trading.lot.relayclient.model.Decimal
import com.weldenor.trading.lot.relayclient.model.DesktopStatus
import com.weldenor.trading.lot.relayclient.model.EgsBounds
import com.weldenor.trading.lot.relayclient.model.FourDteBounds
import com.weldenor.trading.lot.relayclient.model.FourtyFiveDteBounds
import com.weldenor.trading.lot.relayclient.model.MmsBounds
import com.weldenor.trading.lot.relayclient.model.MmsParams
import com.weldenor.trading.lot.relayclient.model.MonetaryAmount
import com.weldenor.trading.lot.relayclient.model.OpeningPutBounds
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMBounds
import com.weldenor.trading.lot.relayclient.model.OpeningStockBounds
import com.weldenor.trading.lot.relayclient.model.ParamsBounds
import com.weldenor.trading.lot.relayclient.model.RemoteText
import com.weldenor.trading.lot.relayclient.model.SpxIronCondorBounds
import com.weldenor.trading.lot.relayclient.registry.LotStrategies
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import java.nio.file.Path
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toLocalDateTime
import mu.KLogger
import mu.KotlinLogging

/** Intervall des Pings an den Relay. */
private val RELAY_PING_INTERVAL = 30.seconds

/**
 * Betreibt das Relay-Hosting des Desktops: Pairing, Allowlist der Controller sowie Status-, Statistik-
 * und Herzfrequenz-Streams an gepaarte Controller.
 */
@OptIn(ExperimentalTime::class)
object RelayManager : AppCloseable, CoroutineScope by CoroutineScope(
    SupervisorJob() + Dispatchers.IO + catchWithLogging()
) {
    internal val logger = KotlinLogging.logger {}

    /**
     * UI view of one allowlist entry. id is the Base64Url form of the controller's public key, and
     * online is true only while the engine has an active session for that key.
     */
    data class PairedController(
        val id: String,
        val label: String,
        val scopes: Set<String>,
        val status: PairStatus,
        val revoked: Boolean,
        val createdAt: Instant,
        val lastSeenAt: Instant?,
        val online: Boolean,
    )

    /**
     * running becomes true only after startHosting returns and false again in stopLocked. relayUrl
     * is the URL of the last successful start, which ensureStarted compares against to skip a
     * restart. error is set only by autoStart.
     */
    data class RelayManagerState(
        val running: Boolean = false,
        val relayUrl: String = "",
        val controllers: List<PairedController> = emptyList(),
        val error: String? = null,
    )

    private val _state = MutableStateFlow(RelayManagerState())
    val state: StateFlow<RelayManagerState> get() = _state

    private val provider = JcaCryptoProvider()
    private val pc = ProtocolCrypto(provider)
    /**
     * The relay directory is resolved once, from the configuration value current when the object
     * is initialized.
     */
    private val relayDir: Path = PreConfiguration.state.value
        .databaseDir.resolve("relay")
    /**
     * secureStore keeps the host identity across restarts; the allowlist file holds the paired
     * controllers.
     */
    private val secureStore = FileSecureStore(relayDir, provider)
    private val allowlist = FileAllowlist(relayDir.resolve("allowlist.json"), pc)
    /**
     * The engine and the job and publisher references are only assigned inside ensureStarted's
     * locked block or in stopLocked.
     */
    private var engine: DesktopRelayEngine? = null
    private var sessionsJob: Job? = null
    private var twsStatusJob: Job? = null
    private var statusJob: Job? = null
    private var pnlJob: Job? = null
    private var eventPublisher: LotEventPublisher? = null

    // Statistik-Host samt eigenem Scope; beide werden in [stopLocked] geschlossen.
    private var statsHost: StatsSubscriptionHost? = null
    /**
     * statsScope is a child scope created per start; cancelling it ends everything the statistics
     * and heart-rate hosts launched in it.
     */
    private var statsScope: CoroutineScope? = null

    // Herzfrequenz-Host samt Job, der dessen Zustand in [heartRateState] spiegelt; [stopLocked] schließt/leert beide.
    private var heartRateHost: HeartRateSubscriptionHost? = null
    private var heartRateJob: Job? = null

    /**
     * Mirrors of the heart-rate host's state and recordings, so the UI has stable flows that
     * survive restarts. stopLocked resets both to empty values.
     */
    private val heartRateState = MutableStateFlow(HeartRateSessionState())
    val heartRate: StateFlow<HeartRateSessionState> = heartRateState
    private val heartRateRecordingsState =
        MutableStateFlow<List<HeartRateRecordingBatch>>(emptyList())
    val heartRateRecordings: StateFlow<List<HeartRateRecordingBatch>> = heartRateRecordingsState

    /** Startet die Herzfrequenz-Aufnahme für [deviceId]; false, solange kein Herzfrequenz-Host läuft. */
    suspend fun startHeartRate(deviceId: String): Boolean = engineMutex.withLock {
        // Taking the lock keeps the host from being swapped or closed mid-call by a concurrent
        // restart.
        heartRateHost?.start(deviceId) ?: false
    }

    /**
     * Without a running host this does nothing and returns null.
     */
    suspend fun stopHeartRate() = engineMutex.withLock { heartRateHost?.stop() }

    /** Volles [PnlResult] eines Handelstags, aus dem [desktopStatus] die Trade- und Strategie-P&L baut. */
    private data class RelayPnl(
        val tradingDay: LocalDate,
        val result: PnlResult,
    )

    /**
     * Stays null until the P&L job emits for the current day, and is reset to null on stop. Until
     * then desktopStatus sends no trade or strategy P&L.
     */
    private val relayPnl = MutableStateFlow<RelayPnl?>(null)

    /**
     * Guards engine and host lifetime; stopLocked assumes it is held.
     */
    private val engineMutex = Mutex()

    // WebSocket-Ping, damit eine tote TCP-Verbindung als Fehler auffällt.
    private val relayHttpClient = HttpClient(CIO) {
        install(WebSockets) { pingIntervalMillis = RELAY_PING_INTERVAL.inWholeMilliseconds }
    }

    /**
     * Registers with the app lifecycle so close runs at shutdown. The collector recomputes the
     * controller list on every allowlist change; while no engine exists, activeCIds is empty and
     * every controller shows offline.
     */
    init {
        AppLifecycle.register(this)
        launch {
            allowlist.entries.collect { entries ->
                _state.update { it.copy(controllers = project(entries, activeCIds())) }
            }
        }
    }

    private val hideDisclaimerState: StateFlow<Boolean> =
        LicenseManager.featureHideDisclaimerState(this)

    /**
     * Last logged summary; used only to suppress repeated identical log lines.
     */
    private var lastLoggedStatusAccounts: String? = null

    /**
     * Builds the status snapshot sent to controllers, applying the streaming mode's masking. With
     * masksBalance set, both net-liquidation maps are empty and trade P&L is built in masked form.
     * With masksPnl set, the daily P&L maps are empty and the P&L result is discarded, so trade
     * and strategy lists are empty too.
     */
    private fun desktopStatus(
        connected: Boolean,
        figures: AccountFiguresState,
        accounts: Map<String, AccountInfo>,
        pnl: RelayPnl?,
    ): DesktopStatus {
        val config = PreConfiguration.state.value
        val masked = config.streamingMode.masksBalance
        val pnlMasked = config.streamingMode.masksPnl
        // Nur geladene und nicht maskierte P&L geht auf den Draht.
        val pnlResult = pnl?.result?.takeIf { it.loaded && !pnlMasked }
        // Account ids are shown by their AccountInfo name when known, otherwise by the raw id.
        val tradePnl = pnlResult?.toTradePnlWire({ accounts[it]?.name ?: it }, masked) ?: emptyList()
        val strategyPnl = pnlResult?.toStrategyPnlWire() ?: emptyList()
        // In-system-currency maps drop accounts whose system amount is missing or in another
        // currency. The original-currency maps keep them in their native currency.
        val dailyPnl = if (pnlMasked) emptyMap() else figures.dailyPnlByAccount.toWire(config.systemCurrency)
        val dailyPnlOriginal = if (pnlMasked) emptyMap() else figures.dailyPnlByAccount.toOriginalWire()
        val netLiquidation = if (masked) emptyMap() else figures.netLiquidationByAccount.toWire(config.systemCurrency)
        val netLiquidationOriginal = if (masked) emptyMap() else figures.netLiquidationByAccount.toOriginalWire()
        // The account-name map covers the union of keys across all four amount maps, so every
        // account that appears anywhere on the wire has a display name.
        val status = DesktopStatus(
            connected,
            config.systemCurrency,
            dailyPnl,
            netLiquidation,
            dailyPnlOriginal,
            netLiquidationOriginal,
            (dailyPnl.keys + dailyPnlOriginal.keys + netLiquidation.keys + netLiquidationOriginal.keys)
                .associateWith { accounts[it]?.name ?: it },
            masked,
            pnlMasked,
            strategyPnl,
            tradePnl,
            (pnl?.tradingDay ?: newYorkToday()).toString(),
            pnlResult?.quality?.stale ?: false,
            pnlResult?.quality?.let { it.positionsWithoutPrice > 0 || it.lotsWithoutFx > 0 } ?: false,
            config.channel,
            config.version,
            hideDisclaimerState.value,
        )
        // Log output is throttled by logDesktopStatusAccounts, so calling it on every status build
        // is fine.
        logDesktopStatusAccounts(figures, status, pnl)
        return status
    }

    /**
     * The trading day is the calendar date in the New York zone, not the local one.
     */
    private fun newYorkToday(): LocalDate = Clock.System.now().toLocalDateTime(newYorkTimezone).date

    /** Liefert den aktuellen New-Yorker Handelstag und jeden Tageswechsel danach. */
    private fun newYorkTradingDays(): Flow<LocalDate> = flow {
        // The first loop emits today immediately. After that it polls every 60 seconds, so a date
        // change is emitted up to about a minute late and each day only once.
        var last: LocalDate? = null
        while (true) {
            val today = newYorkToday()
            if (today != last) {
                emit(today)
                last = today
            }
            delay(60.seconds)
        }
    }

    /** Protokolliert die Konten-Schlüssel von Zustand und Draht, aber nur bei Änderung. */
    private fun logDesktopStatusAccounts(figures: AccountFiguresState, status: DesktopStatus, pnl: RelayPnl?) {
        // The summary holds sorted key sets and counts only, never amounts, so it changes only
        // when the set of accounts or flags changes.
        val summary = "state[pnl=${figures.dailyPnlByAccount.keys.sorted()}, nlv=${figures.netLiquidationByAccount.keys.sorted()}] " +
            "wire[pnl=${status.dailyPnlByAccount.keys.sorted()}, nlv=${status.netLiquidationByAccount.keys.sorted()}, " +
            "pnlOrig=${status.dailyPnlOriginalByAccount.keys.sorted()}, nlvOrig=${status.netLiquidationOriginalByAccount.keys.sorted()}, " +
            "masked=${status.netLiquidationMasked}, pnlMasked=${status.dailyPnlMasked}, trades=${status.tradePnl.size} " +
            "strategies=${status.strategyPnl.size} tradingDay=${status.tradingDay} pnlLoaded=${pnl?.result?.loaded ?: false} " +
            "pnlStale=${status.pnlStale} pnlIncomplete=${status.pnlIncomplete}]"
        if (summary != lastLoggedStatusAccounts) {
            lastLoggedStatusAccounts = summary
            logger.info { "desktop.status Konten: $summary" }
        }
    }

    /**
     * Original amounts in the account's own currency, at 2 decimals. Entries for which
     * toWireDecimal(2) yields null are dropped rather than sent.
     */
    private fun Map<String, AccountFigure>.toOriginalWire(): Map<String, MonetaryAmount> =
        mapNotNull { (account, figure) ->
            figure.original.value.toWireDecimal(2)?.let { account to MonetaryAmount(it, figure.original.currency) }
        }.toMap()

    /** Nur Beträge, die bereits in der Systemwährung vorliegen. */
    private fun Map<String, AccountFigure>.toWire(systemCurrency: String): Map<String, Decimal> =
        mapNotNull { (account, figure) ->
            figure.system?.takeIf { it.currency == systemCurrency }?.value?.toWireDecimal(2)?.let { account to it }
        }.toMap()

    /**
     * Fire-and-forget start. A failure is logged and written to state.error instead of being
     * thrown to the caller.
     */
    fun autoStart() {
        launch {
            runCatching { ensureStarted() }.onFailure { e ->
                logger.warn(e) { "Relay-Start fehlgeschlagen" }
                _state.update { it.copy(error = e.message) }
            }
        }
    }

    /**
     * Idempotent for an unchanged URL: it returns at once if an engine is running for the same
     * relay URL. Otherwise it tears down the previous engine and rebuilds everything under the
     * lock. A blank configured URL falls back to a built-in default.
     */
    suspend fun ensureStarted() {
        val relayUrl = PreConfiguration.state.value.relayUrl.trim().ifBlank { "wss://relay.example/relay" }
        engineMutex.withLock {
            if (engine != null && _state.value.relayUrl == relayUrl) return
            // Teardown comes first so that a URL change does not leave the old hosts, jobs or
            // engine running next to the new ones.
            stopLocked()
            val hostId = secureStore.loadOrCreateHostId()
            val registry = MutableCommandRegistry()
            // The status supplier reads the current flow values on each call rather than capturing
            // a snapshot.
            val legacyDispatcher = registerLotCommands(
                registry,
                RelayStrategyHandlers,
                LegacyRemoteTransitionNotifier,
            ) { desktopStatus(ConnectionManager.connectedState.value, AccountManager.state.value, AccountManager.accounts.value, relayPnl.value) }
            // The stats scope is a supervised child of RelayManager's job. A failing child does
            // not cancel its siblings, and cancelling RelayManager also cancels this scope.
            val statisticsScope = CoroutineScope(
                RelayManager.coroutineContext + SupervisorJob(RelayManager.coroutineContext[Job])
            )
            statsScope = statisticsScope
            // Wird gesetzt, sobald die Engine gebaut ist; die Hosts lesen darüber die aktiven Sessions.
            var statsEngine: DesktopRelayEngine? = null
            val backend = RelayStatsBackend(statisticsScope)
            // Eagerly started, so the statistics host always has a current masking flag that
            // follows configuration changes.
            val pnlMasked = PreConfiguration.state
                .map { it.streamingMode.masksPnl }
                .distinctUntilChanged()
                .stateIn(statisticsScope, SharingStarted.Eagerly, PreConfiguration.state.value.streamingMode.masksPnl)
            val statistics = StatsSubscriptionHost(
                statisticsScope,
                backend,
                { statsEngine?.activeSessions?.value ?: emptyList() },
                pnlMasked,
                { session, event -> statsEngine?.sendEvent(session, event) },
            ) { message, cause -> logger.error(cause) { message } }
            // Both hosts register their commands into the registry before the engine is built from
            // it.
            statistics.register(registry)
            statsHost = statistics
            val heartRates = HeartRateSubscriptionHost(
                statisticsScope,
                { statsEngine?.activeSessions?.value ?: emptyList() },
                { session, event -> statsEngine?.sendEvent(session, event) },
            ) { message, cause -> logger.warn(cause) { message } }
            heartRates.register(registry)
            heartRateHost = heartRates
            // The inner launch mirrors recordings and the outer collects state. Because the inner
            // one is a child, cancelling heartRateJob stops both mirrors.
            heartRateJob = launch {
                launch { heartRates.recordings.collect { heartRateRecordingsState.value = it } }
                heartRates.state.collect { heartRateState.value = it }
            }
            val statsCommands = LotStatsCommands.descriptors.map { it.name }.toSet()
            val heartRateCommands = HeartRateProtocol.descriptors.map { it.name }.toSet()
            // Statistik- und Herzfrequenz-Befehle gehen an ihre Hosts, alles andere an die LoT-Befehle.
            val dispatcher = object : CommandDispatcher {
                override suspend fun handle(session: ControllerSessionInfo, request: CommandRequest) =
                    when (request.cmd) {
                        in statsCommands -> statistics.handle(session, request)
                        in heartRateCommands -> heartRates.handle(session, request)
                        else -> legacyDispatcher.handle(session, request)
                    }
            }
            // DenyGate refuses every confirmation request, LogAuditSink writes audit entries to
            // the log, and pairing attempts time out after 90 seconds.
            val fresh = DesktopRelayEngine(
                pc,
                KtorRelayConnector(RelayManager, relayHttpClient),
                secureStore,
                allowlist,
                registry,
                dispatcher,
                DenyGate,
                LogAuditSink,
                DesktopEngineConfig(relayUrl, hostId, pairingTimeout = 90.seconds),
                RelayManager,
                lotCommandPolicy(
                    LotPolicyConfig(
                        paramsBounds = mapOf(
                            LotStrategies.MMS.id to MmsTierBounds,
                            LotStrategies.OPENING_PUT.id to OpeningPutBounds(),
                            LotStrategies.OPENING_PUT_IWM.id to OpeningPutIWMBounds(),
                            LotStrategies.FOUR_DTE.id to FourDteBounds(),
                            LotStrategies.FOURTY_FIVE_DTE.id to FourtyFiveDteBounds(),
                            LotStrategies.EQUITY_GROWTH_SYSTEM.id to EgsBounds(maxCapital = EgsRemoteBinding.maxCapital),
                            LotStrategies.OPENING_STOCK.id to OpeningStockBounds(),
                            LotStrategies.SPX_IRON_CONDOR.id to SpxIronCondorBounds(),
                        ),
                    ),
                    RelayTransitionStats,
                ),
            )
            // statsEngine is assigned before startHosting, so the hosts can reach sessions as soon
            // as hosting begins.
            statsEngine = fresh
            fresh.onHostIdRotated = { rotated -> logger.info { "Host-ID rotiert: ${Base64Url.encode(rotated)}" } }
            fresh.startHosting()
            // engine and running are set only after startHosting returns. If it throws, engine
            // stays null and the next ensureStarted goes through the rebuild path again.
            engine = fresh
            _state.update { it.copy(running = true, relayUrl = relayUrl) }
            logger.info { "Relay-Hosting gestartet: $relayUrl (hostId ${Base64Url.encode(hostId)})" }
            val publisher = LotEventPublisher(RelayManager, LotEventConfig()) { event -> fresh.broadcast(event) }
            eventPublisher = publisher
            // combine emits once all four flows have a value and again on every change, and each
            // result is pushed through DesktopStatusBroadcaster to the engine.
            statusJob = launch {
                combine(
                    ConnectionManager.connectedState,
                    AccountManager.state,
                    AccountManager.accounts,
                    relayPnl,
                ) { connected, figures, accounts, pnl -> desktopStatus(connected, figures, accounts, pnl) }
                    .collect(DesktopStatusBroadcaster(fresh))
            }
            // collectLatest cancels the previous day's P&L query when a new trading day arrives.
            // stateIn(this) suspends until the first currency value is available.
            pnlJob = launch {
                val currency = PreConfiguration.state.map { it.systemCurrency }.stateIn(this)
                newYorkTradingDays().collectLatest { day ->
                    PnlService.resultFlow(PnlQuery(activeOrClosedOn = day), currency).collect { relayPnl.value = RelayPnl(day, it) }
                }
            }
            twsStatusJob = launch {
                ConnectionManager.connectedState.collect { fresh.setDesktopConnected(it) }
            }
            // On every session change, both hosts are notified and the controllers' online flags
            // are recomputed against the current allowlist.
            sessionsJob = launch {
                fresh.activeSessions.collect { sessions ->
                    statistics.sessionsChanged()
                    heartRates.sessionsChanged()
                    _state.update { it.copy(controllers = project(allowlist.entries.value, activeCIds())) }
                }
            }
        }
    }

    /**
     * Starts the relay if needed, then takes the engine under the lock. If no engine exists, it
     * fails with the last start error or a generic message.
     */
    suspend fun beginPairing(approvalGate: PairingApprovalGate): PairingFlow {
        ensureStarted()
        val current = engineMutex.withLock { engine }
            ?: error(_state.value.error ?: "Relay nicht verbunden")
        return current.beginPairing(approvalGate)
    }

    fun isPaired(cIdPub: ByteArray): Boolean = allowlist.contains(cIdPub)

    suspend fun delete(controllerId: String) {
        val cIdPub = Base64Url.decode(controllerId)
        // Revocation reaches the engine only while one is running. Removal from the allowlist
        // happens in either case.
        engineMutex.withLock { engine }?.revoke(cIdPub)
        allowlist.remove(cIdPub)
        logger.info { "Controller $controllerId entfernt" }
    }

    suspend fun rename(controllerId: String, label: String) {
        val sanitized = sanitizeLabel(label)
        // A label that is blank after sanitizing is ignored silently and the old label stays.
        if (sanitized.isBlank()) return
        allowlist.rename(Base64Url.decode(controllerId), sanitized)
    }

    suspend fun stop() {
        engineMutex.withLock { stopLocked() }
    }

    /**
     * Read without the lock. With no engine the result is empty, so every controller counts as
     * offline.
     */
    private fun activeCIds(): Set<String> =
        engine?.activeSessions?.value?.map { Base64Url.encode(it.cIdPub) }?.toSet() ?: emptySet()

    /**
     * Labels are sanitized again here, so the UI never sees raw stored text.
     */
    private fun project(entries: List<AllowedController>, online: Set<String>): List<PairedController> =
        entries.map { entry ->
            val id = Base64Url.encode(entry.cIdPub)
            PairedController(
                id,
                sanitizeLabel(entry.label),
                entry.scopes,
                entry.status,
                entry.revoked,
                entry.createdAt,
                entry.lastSeenAt,
                id in online,
            )
        }

    /** Baut Hosts, Jobs und Engine ab; nur unter [engineMutex] aufrufen. */
    private suspend fun stopLocked() {
        // Heart-rate recording is stopped before the host is closed. The mirror job is joined
        // before the states are reset, so no late emission can overwrite the reset values.
        heartRateHost?.stop()
        heartRateHost?.close()
        heartRateHost = null
        heartRateJob?.cancelAndJoin()
        heartRateJob = null
        heartRateState.value = HeartRateSessionState()
        heartRateRecordingsState.value = emptyList()
        statsHost?.close()
        statsHost = null
        // Cancelling the stats scope also ends the eager pnlMasked flow and anything the
        // statistics backend launched.
        statsScope?.cancel()
        statsScope = null
        sessionsJob?.cancel()
        sessionsJob = null
        twsStatusJob?.cancel()
        twsStatusJob = null
        pnlJob?.cancel()
        pnlJob = null
        // The P&L is cleared so that a later start cannot publish the previous run's result.
        relayPnl.value = null
        statusJob?.cancel()
        statusJob = null
        eventPublisher?.close()
        eventPublisher = null
        // The engine is stopped last, after every job and publisher that feeds or uses it has been
        // cancelled or closed.
        engine?.stopHosting()
        engine = null
        _state.update { it.copy(running = false) }
    }

    /**
     * Blocks the calling thread until teardown completes. Afterwards the HTTP client is closed and
     * the object scope is cancelled, so later launches on RelayManager do not run.
     */
    override fun close() {
        runBlocking { stop() }
        relayHttpClient.close()
        cancel()
    }

    /** MMS-Grenzen hängen an der Lizenz und werden daher bei jeder Prüfung neu gebildet. */
    private object MmsTierBounds : ParamsBounds<MmsParams> {
        private fun current() = MmsBounds(LicenseManager.argonMmsMaxQuantity)

        override fun violations(params: MmsParams): List<String> = current().violations(params)

        override fun violationsText(params: MmsParams): List<RemoteText> = current().violationsText(params)
    }

    /** Lehnt jede Bestätigungsanfrage ab. */
    private object DenyGate : ConfirmationGate {
        /**
         * Always false, so any command that needs interactive confirmation is refused.
         */
        override suspend fun confirm(s: ControllerSessionInfo, req: CommandRequest): Boolean = false
    }

    private object LogAuditSink : AuditSink {
        private val auditLogger: KLogger = KotlinLogging.logger("RelayAudit")

        override suspend fun append(entry: AuditEntry) {
            // The controller label is sanitized before logging; the key appears only as its
            // fingerprint.
            auditLogger.info {
                "cmd=${entry.cmd} controller='${sanitizeLabel(entry.label)}' (${entry.cIdFingerprint}) " +
                    "policy=${entry.policy} outcome=${entry.outcome} args=${entry.argsSummary}"
            }
        }
    }
}
