/*
 * Lets the relay remote channel start, stop and watch the opening-stock strategy. activate and
 * deactivate run under one mutex, check the account's TWS connection and the Unusual Whales token,
 * then submit or cancel an OpeningStockTask. A coroutine started in init watches TaskManager.tasks
 * for the running OpeningStockTask. When that task changes, it replaces a per-task collector that
 * projects the task's strategy state into statusFlow. When no task is found, it writes the run's
 * final phase. runningTaskId, remoteParams, since and stopRequested are shared by these paths.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.view.strategy.remoteText
import com.weldenor.trading.lot.app.view.strategy.render
import com.weldenor.trading.lot.app.view.strategy.renderOpeningStockTradeInfo
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.OpeningStockTask
import com.weldenor.trading.lot.business.strategy.state.OpeningStockState
import com.weldenor.trading.lot.business.strategy.state.OpeningStockTradeStatus
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.relayclient.model.OpeningStockOptions
import com.weldenor.trading.lot.relayclient.model.OpeningStockParams
import com.weldenor.trading.lot.relayclient.model.OpeningStockStatus
import com.weldenor.trading.lot.relayclient.model.RemoteStockTrade
import com.weldenor.trading.lot.relayclient.model.RemoteStockTradeStatus
import com.weldenor.trading.lot.relayclient.model.RemoteText
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.StrategyPhase
import com.weldenor.trading.lot.relayclient.model.TransitionResult
import com.weldenor.trading.lot.relayclient.registry.LotStrategies
import com.weldenor.trading.lot.relayclient.registry.StrategyEntry
import java.util.Locale
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalTime
import mu.KotlinLogging

/**
 * Externe Steuerung der Opening-Stock-Strategie für den **Relay-Remote-Zugriff**.
 *
 * Start setzt einen [OpeningStockTask] mit der Handelszeit **10:10 NY** auf. Der Binder spiegelt den
 * Task-Zustand in einen [OpeningStockStatus] — Parameter und Startzeitpunkt kommen vom Start.
 *
 * Gespeicherte Vorgaben werden mit **„an Börse übertragen"** nur ausgeliefert, wenn die Lizenz die
 * Übertragung erlaubt — sonst wird der Schalter auf `false` gesetzt.
 *
 * Ein Lauf-Start erfordert die TWS-Verbindung zum gewählten Konto und einen Unusual-Whales-Token;
 * ohne sie wird er abgewiesen.
 */
object OpeningStockRemoteBinding : RemoteStrategyBinding,
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()) {

    override val entry: StrategyEntry<OpeningStockParams, OpeningStockOptions, OpeningStockStatus>
        = LotStrategies.OPENING_STOCK

    override val licensed: StateFlow<Boolean> =
        LicenseManager.titanOpeningStockLicensedState(this)

    private val logger = KotlinLogging.logger {}

    /** Feste Handelszeit (New York), mit der der Task gestartet wird. */
    private val tradeTimeNY = LocalTime(10, 10)

    /**
     * Starts as INACTIVE. activate, deactivate and onRunningTaskChanged change it under the mutex,
     * but the per-task collector overwrites the whole value without the lock.
     */
    private val statusFlow = MutableStateFlow(OpeningStockStatus(StrategyPhase.INACTIVE))
    override val status: StateFlow<OpeningStockStatus> = statusFlow

    /** Serialisiert Aktivieren, Deaktivieren und Task-Wechsel; die Zustandsbeobachtung läuft ohne Sperre. */
    private val mutex = Mutex()

    /** Id des laufenden Backgroundtasks — die Wahrheits-Quelle dafür, ob ein Lauf aktiv ist. */
    private var runningTaskId: TaskId? = null

    /** Beobachtet den Zustand des laufenden Tasks und projiziert ihn in [statusFlow]. */
    private var stateCollector: Job? = null

    /** Parameter des remote gestarteten Laufs. */
    private var remoteParams: OpeningStockParams? = null

    /** Start-Zeitpunkt des Laufs. */
    private var since: Instant? = null

    /** Stopp von außen angefordert — ein Task-Ende darf dann nicht als Fehler zählen. */
    private var stopRequested = false

    /**
     * Each RemoteText is used twice: its de string becomes the plain reason or message, and the
     * whole object is sent as the localized text.
     */
    private val noTwsStartText = RemoteText(
        de = "Der Desktop hat keine TWS-Verbindung — Start nicht möglich.",
        en = "The desktop has no TWS connection — start not possible."
    )
    private val noUwTokenText = RemoteText(
        de = "Kein Unusual-Whales-Token am Desktop konfiguriert (Einstellungen → Unusual Whales).",
        en = "No Unusual Whales token configured on the desktop (Settings → Unusual Whales)."
    )
    private val startRequestedText = RemoteText(
        de = "Remote-Start angefordert — wartet auf Handelszeit 10:10 NY …",
        en = "Remote start requested — waiting for trade time 10:10 NY …"
    )
    private val stopRequestedText = RemoteText(
        de = "Remote-Stopp angefordert — offene Positionen bleiben bestehen.",
        en = "Remote stop requested — open positions remain untouched."
    )
    private val stoppedText = RemoteText(
        de = "Gestoppt — offene Positionen wurden nicht verändert.",
        en = "Stopped — open positions were not changed."
    )

    init {
        // Beobachtet, welcher Opening-Stock-Task läuft; nur ein Wechsel löst onRunningTaskChanged aus.
        launch {
            // Each listed task is resolved through getTask, and entries that no longer resolve are
            // dropped. The result is the id of the first OpeningStockTask, or null. With
            // distinctUntilChanged, adding an unrelated task to [other, opening] still yields the
            // same id, so no callback fires.
            TaskManager.tasks
                .map { tasks -> tasks.mapNotNull { TaskManager.getTask(it.id) }.firstOrNull { it is OpeningStockTask }?.id }
                .distinctUntilChanged()
                .collect { onRunningTaskChanged(it) }
        }
    }

    private val storeTransmitAllowed: StateFlow<Boolean> =
        LicenseManager.featureStoreTransmitState(this)

    /**
     * The German text is the plain reason, and the full RemoteText travels alongside for clients
     * that pick a language.
     */
    private fun rejected(text: RemoteText): TransitionResult.Rejected =
        TransitionResult.Rejected(reason = text.de, reasonText = text)

    override suspend fun describe(): StrategyDescription<*, *> {
        // With no stored defaults this stays null. Without the store-transmit license, a stored
        // transmitToExchange=true is sent as false, so a remote form never starts out armed.
        val defaults = OpeningStockDefaultsStore.load()?.let { loaded ->
            if (storeTransmitAllowed.value) {
                loaded
            } else {
                loaded.copy(transmitToExchange = false)
            }
        }
        return StrategyDescription(
            defaults = defaults,
            presets = emptyList(),
            options = currentOptions() as OpeningStockOptions
        )
    }

    override suspend fun currentOptions(): StrategyOptions = OpeningStockOptions(
        accountIds = accountRefs(),
        serverNow = Clock.System.now()
    )

    override suspend fun activate(params: StrategyParams): TransitionResult = mutex.withLock {
        params as OpeningStockParams
        // If a tracked task is still in a non-terminal state, no second task is submitted and the
        // current status is returned. A state that is unknown or terminal falls through and is
        // cleared below.
        runningTaskId?.let { id ->
            val state = TaskManager.getTaskState(id)
            if (state != null && !state.isTerminal) {
                return TransitionResult.AlreadyInTargetState(statusFlow.value)
            }
        }
        runningTaskId = null
        val account = AccountKey(params.accountId.value)
        // Ohne TWS-Verbindung zum gewählten Konto kann der Lauf nicht starten — klar ablehnen.
        val desk = (ConnectionManager.desks.value)[account]
        // Rejects both a missing desk for the account and a desk without an orders connection.
        if (desk?.orders == null) {
            return rejected(noTwsStartText)
        }
        // Ohne UW-Token am Desktop gleich beim Start verweigern.
        val uwToken = (PreConfiguration.state.value as PreConfiguration.ConfigState).uwApiToken
        // A null token and a blank one such as "  " are both rejected before any state changes.
        if (uwToken.isNullOrBlank()) {
            return rejected(noUwTokenText)
        }
        // Clears a stop left over from an earlier run, so project() won't hold the new run in
        // DEACTIVATING.
        stopRequested = false
        val startedAt = Clock.System.now()
        // Set before submit so the collector's first project() already carries this run's params
        // and start time.
        remoteParams = params
        since = startedAt
        // ACTIVATING remains until the task collector replaces the status with a projection of the
        // task state.
        statusFlow.update {
            OpeningStockStatus(
                phase = StrategyPhase.ACTIVATING,
                activeParams = params,
                since = startedAt,
                message = startRequestedText.de,
                messageText = startRequestedText
            )
        }
        // Der Task wartet selbst bis 10:10 NY.
        val id = TaskManager.submit(
            OpeningStockTask(
                account = account,
                desks = ConnectionManager.desks,
                transmit = params.transmitToExchange && storeTransmitAllowed.value,
                targetMarketValue = params.targetMarketValue.toDouble(),
                topN = params.topN,
                tradeTimeNY = tradeTimeNY
            )
        )
        // This is also written by onRunningTaskChanged once the watcher sees the task; that write
        // waits for this lock to be released.
        runningTaskId = id
        // Defaults are stored only after a successful submit, so a rejected start never overwrites
        // them.
        OpeningStockDefaultsStore.store(params)
        logger.info { "Opening Stock remote gestartet (Task $id)" }
        return TransitionResult.Applied(statusFlow.value)
    }

    override suspend fun deactivate(): TransitionResult = mutex.withLock {
        val id = runningTaskId
            ?: return TransitionResult.AlreadyInTargetState(statusFlow.value)
        // If the task is unknown or already terminal, nothing is cancelled. Local run state is
        // reset and INACTIVE is reported.
        val state = TaskManager.getTaskState(id)
        if (state == null || state.isTerminal) {
            runningTaskId = null
            stopRequested = false
            remoteParams = null
            since = null
            statusFlow.update { it.copy(phase = StrategyPhase.INACTIVE, activeParams = null, since = null) }
            return TransitionResult.AlreadyInTargetState(statusFlow.value)
        }
        // This must be set before cancel. Later, project() shows DEACTIVATING and
        // onRunningTaskChanged reports a stop instead of an error.
        stopRequested = true
        statusFlow.update {
            it.copy(
                phase = StrategyPhase.DEACTIVATING,
                message = stopRequestedText.de,
                messageText = stopRequestedText
            )
        }
        // The phase does not become INACTIVE here. That happens only when the watcher sees the
        // task disappear from TaskManager.tasks.
        TaskManager.cancel(id)
        logger.info { "Opening Stock remote gestoppt (Task $id)" }
        return TransitionResult.Applied(statusFlow.value)
    }

    /**
     * Reagiert auf einen Wechsel des laufenden Tasks: beendet die Beobachtung des alten, startet die des
     * neuen und meldet das Ende eines Laufs nach außen. Die Zuordnung wird unter [mutex] gesetzt.
     */
    private suspend fun onRunningTaskChanged(id: TaskId?) {
        // The old collector is cancelled and joined before the switch, so a late state from the
        // previous task cannot overwrite the status written below.
        stateCollector?.cancelAndJoin()
        stateCollector = null
        mutex.withLock {
            val oldId = runningTaskId
            runningTaskId = id
            if (id == null) {
                // Kein Task mehr: den Endzustand des vorherigen Laufs übernehmen.
                val lastState = (oldId?.let { TaskManager.getTask(it) } as? OpeningStockTask)
                    ?.strategyState?.value
                // Without a stop and with an Error status, the phase becomes ERROR with the task's
                // message. After deactivate, the phase is INACTIVE and stoppedText is shown even
                // if the task ended in Error.
                val endedWithError = !stopRequested &&
                    lastState?.status is StrategyStatus.Error
                val message = lastState?.message
                statusFlow.update { current ->
                    current.copy(
                        phase = when {
                            endedWithError -> StrategyPhase.ERROR
                            else -> StrategyPhase.INACTIVE
                        },
                        activeParams = null,
                        since = null,
                        message = when {
                            stopRequested -> stoppedText.de
                            // If rendering yields null, the previous message is kept instead of
                            // being cleared.
                            endedWithError && message != null -> message.render(Locale.GERMAN)
                                ?: current.message
                            else -> current.message
                        },
                        messageText = when {
                            stopRequested -> stoppedText
                            endedWithError && message != null -> message.remoteText()
                                ?: current.messageText
                            else -> current.messageText
                        }
                    )
                }
                // Reset only after the final status has been written, because the when-blocks
                // above read stopRequested.
                stopRequested = false
                remoteParams = null
                since = null
                return
            }
        }
        // This runs outside the lock. If TaskManager does not return an OpeningStockTask for the
        // id, no collector starts and the status stays as it is.
        val task = TaskManager.getTask(id ?: return) as? OpeningStockTask ?: return
        stateCollector = launch {
            // Each emitted strategy state replaces the whole status, so message, trades and market
            // tide come only from the task.
            task.strategyState.collect { state -> statusFlow.value = project(state) }
        }
    }

    private fun project(state: OpeningStockState): OpeningStockStatus {
        val phase = when {
            // Ist ein Stopp angefordert, bleibt man in DEACTIVATING bis der Task verschwindet.
            stopRequested -> StrategyPhase.DEACTIVATING
            state.status is StrategyStatus.Error -> StrategyPhase.ERROR
            else -> StrategyPhase.ACTIVE
        }
        return OpeningStockStatus(
            phase = phase,
            activeParams = remoteParams,
            since = since,
            message = state.message?.let { m -> m.render(Locale.GERMAN) },
            messageText = state.message?.let { m -> m.remoteText() },
            marketTide = state.marketTide,
            trades = state.trades.map { trade ->
                RemoteStockTrade(
                    ticker = trade.ticker,
                    shares = trade.shares,
                    status = when (trade.status) {
                        // The when is exhaustive over the enum, so a new OpeningStockTradeStatus
                        // entry fails to compile until it is mapped here.
                        OpeningStockTradeStatus.PLANNED -> RemoteStockTradeStatus.PLANNED
                        OpeningStockTradeStatus.SKIPPED -> RemoteStockTradeStatus.SKIPPED
                        OpeningStockTradeStatus.PLACED -> RemoteStockTradeStatus.PLACED
                        OpeningStockTradeStatus.FILLED -> RemoteStockTradeStatus.FILLED
                        OpeningStockTradeStatus.REJECTED -> RemoteStockTradeStatus.REJECTED
                        OpeningStockTradeStatus.CLOSED -> RemoteStockTradeStatus.CLOSED
                    },
                    info = trade.info?.let { it.renderOpeningStockTradeInfo(Locale.GERMAN) },
                    infoText = trade.info?.let { info ->
                        remoteText { locale -> info.renderOpeningStockTradeInfo(locale) }
                    }
                )
            }
        )
    }
}
