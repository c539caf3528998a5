/*
 * Connects the remote registry's market-making entry to local MMSTask execution: activate turns
 * incoming MmsParams into an MMSTask submitted to TaskManager, and deactivate cancels that task. A
 * collector started in init watches TaskManager for the first unfinished MMSTask and, through
 * onRunningTaskChanged, mirrors that task's strategyState into the status flow via project. The
 * fields runningTaskId, remoteParams, since and stopRequested are shared by these paths and
 * written under one Mutex. The per-task state collector is replaced before that lock is taken.
 * Licence limits on quantity and on exchange transmission are applied here, before anything
 * reaches the task.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.connection.SessionFactory
import com.weldenor.trading.lot.app.view.strategy.remoteText
import com.weldenor.trading.lot.app.view.strategy.render
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.MMSStrategy
import com.weldenor.trading.lot.business.strategy.MMSTask
import com.weldenor.trading.lot.business.strategy.PriceIndexConfig
import com.weldenor.trading.lot.business.strategy.state.MMSState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.StrikeInfo
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import com.weldenor.trading.lot.relayclient.model.MmsOptions
import com.weldenor.trading.lot.relayclient.model.MmsParams
import com.weldenor.trading.lot.relayclient.model.MmsStatus
import com.weldenor.trading.lot.relayclient.model.MmsStrikeStatus
import com.weldenor.trading.lot.relayclient.model.RemoteText
import com.weldenor.trading.lot.relayclient.model.StrategyDescription
import com.weldenor.trading.lot.relayclient.model.StrategyOptions
import com.weldenor.trading.lot.relayclient.model.StrategyParams
import com.weldenor.trading.lot.relayclient.model.StrategyPhase
import com.weldenor.trading.lot.relayclient.model.TransitionResult
import com.weldenor.trading.lot.relayclient.model.Zone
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

import mu.KotlinLogging

/**
 * App-seitiger [RemoteStrategyBinding] für Market‑Making (ARGON): Remote‑Parameter → interne Task,
 * Task‑State → spiegelbare [MmsStatus].
 */
@Suppress("unused")
object MmsRemoteBinding : RemoteStrategyBinding, CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO + catchWithLogging()) {

    /**
     * activate and describe cast to MmsParams and MmsOptions, matching the types of this entry.
     */
    override val entry: StrategyEntry<MmsParams, MmsOptions, MmsStatus> = LotStrategies.MMS

    /**
     * Passes this object as the CoroutineScope for the licence state flow.
     */
    override val licensed: StateFlow<Boolean> = LicenseManager.argonMmsLicensedState(this)

    private val logger = KotlinLogging.logger {}

    /**
     * Starts INACTIVE. It is written by activate, deactivate and the end handling in
     * onRunningTaskChanged, and is replaced whole by the per-task collector on every strategyState
     * emission.
     */
    override val status: MutableStateFlow<MmsStatus> = MutableStateFlow(MmsStatus(StrategyPhase.INACTIVE))

    // --- Remote‑Zustand ---
    private val mutex = Mutex()

    /**
     * Id of the task being mirrored or controlled. It may belong to an MMSTask started outside
     * this binding, because onRunningTaskChanged adopts whatever id the TaskManager watch reports.
     */
    private var runningTaskId: TaskId? = null
    /**
     * Collector of the current task's strategyState. It is cancelled and joined before a new id is
     * handled, so an old task's collector has stopped before another one starts.
     */
    private var stateCollector: Job? = null
    /**
     * remoteParams and since hold the params and start time of the last remote activate. project
     * copies them into every status, and both are cleared when the tracked task ends.
     */
    private var remoteParams: MmsParams? = null
    private var since: Instant? = null
    /** Vom Remote angeforderter Operator‑Stopp; bestimmt Phase und Meldung in [project] und nach Task‑Ende. */
    private var stopRequested = false

    /**
     * Each RemoteText is bilingual. Callers put its German variant into the plain message field
     * and the whole text into messageText.
     */
    private val noTwsStartText = RemoteText(
        de = "Der Desktop hat keine TWS-Verbindung — Start nicht möglich.",
        en = "The desktop has no TWS connection — start not possible."
    )
    private val startRequestedText = RemoteText(de = "Remote-Start angefordert …", en = "Remote start requested …")
    private val stopRequestedText = RemoteText(
        de = "Remote-Stopp angefordert — offene Positionen bleiben bestehen.",
        en = "Remote stop requested — open positions remain untouched."
    )
    private val stoppedText = RemoteText(
        de = "Gestoppt — offene Positionen wurden nicht verändert.",
        en = "Stopped — open positions were not changed."
    )

    init {
        // Tracks the first unfinished MMSTask in the task manager, including tasks not started
        // through this binding; distinctUntilChanged drops a repeated id, but null is always
        // passed on, so a task that ended before it was seen still gets its end handling.
        launch {
            // Example: the emissions A, A, null, null reach the handler as A, null, null. The
            // second null finds no previous id and returns early.
            TaskManager.tasks
                .map { tasks -> tasks.filter { !it.state.isTerminal }.mapNotNull { TaskManager.getTask(it.id) }.firstOrNull { it is MMSTask }?.id }
                .distinctUntilChanged { old, new -> old == new && new != null }
                .collect { onRunningTaskChanged(it) }
        }
    }

    /**
     * Read by describe each time it is called.
     */
    private val storeTransmitAllowed: StateFlow<Boolean> = LicenseManager.featureStoreTransmitState(this)

    /**
     * Returns the stored defaults, or null when nothing was stored because let is skipped.
     * Transmission is forced off when the licence flag is false. The cast holds because
     * currentOptions builds an MmsOptions.
     */
    override suspend fun describe(): StrategyDescription<*, *> = StrategyDescription(
        // Lizenz-Schnitt am Remote-Rand: ohne Transmit-Recht wird der Versand-Schalter in den Defaults abgeschaltet
        MmsDefaultsStore.load()?.let { if (storeTransmitAllowed.value) it else it.copy(transmitToExchange = false) },
        emptyList(),
        currentOptions() as MmsOptions
    )

    /**
     * Built fresh on each call, so asOf is the time this snapshot was made.
     */
    override suspend fun currentOptions(): StrategyOptions = MmsOptions(
        accounts = accountRefs(),
        asOf = Clock.System.now(),
        // Lizenz‑Schnitt am Remote‑Rand: der Client sieht die wirksame Stückzahl‑Grenze
        maxQuantity = LicenseManager.argonMmsMaxQuantity
    )

    /**
     * Checks run in order: licence quantity limit, then an unfinished tracked task, then TWS
     * health. The binding's fields change only after all three pass.
     */
    override suspend fun activate(params: StrategyParams): TransitionResult = mutex.withLock {
        params as MmsParams
        // Lizenz‑Schnitt am Remote‑Rand: überschreitet die Stückzahl die Lizenz‑Grenze, wird der Start abgelehnt
        MMSStrategy.quantityLimitViolation(params.quantity, LicenseManager.argonMmsMaxQuantity)?.let { message ->
            return TransitionResult.Rejected(message.render(Locale.GERMAN), message.remoteText())
        }
        // A tracked task whose state is unknown (getTaskState returns null) or terminal does not
        // block a new start. Only a known non-terminal state returns AlreadyInTargetState with the
        // unchanged status.
        if (runningTaskId?.let { TaskManager.getTaskState(it) }?.isTerminal == false) {
            return TransitionResult.AlreadyInTargetState(status.value)
        }
        // Clears the leftover id of an ended task, so a rejection below does not keep it.
        runningTaskId = null

        // Ohne gesunde TWS-Verbindung kein Start.
        if (ConnectionManager.activeMarket.value.value?.healthy != true) {
            return TransitionResult.Rejected(noTwsStartText.de, noTwsStartText)
        }

        // Resets a stop flag left from an earlier run; otherwise project would report DEACTIVATING
        // for the new task.
        stopRequested = false
        remoteParams = params
        since = Clock.System.now()
        // ACTIVATING is published before submit. The collector replaces it once the TaskManager
        // watch reports the new task.
        status.update { MmsStatus(StrategyPhase.ACTIVATING, params, since, startRequestedText.de, startRequestedText) }

        // runningTaskId is set here already. When the watch later emits the same id,
        // onRunningTaskChanged keeps it and starts the state collector; it waits on the mutex
        // until this method returns.
        val taskId = TaskManager.submit(params.toTask())
        runningTaskId = taskId
        // Defaults are stored only after submit has returned, so a start that throws earlier
        // leaves them untouched.
        MmsDefaultsStore.store(params)
        logger.info { "MMS remote gestartet (Task ${taskId.value})" }
        TransitionResult.Applied(status.value)
    }

    /**
     * Stoppt nur den Task; [stopRequested] markiert den Stopp als vom Operator angefordert.
     */
    override suspend fun deactivate(): TransitionResult = mutex.withLock {
        // Without a tracked id there is nothing to cancel, and the status is returned unchanged.
        val taskId = runningTaskId ?: return TransitionResult.AlreadyInTargetState(status.value)
        // Set before cancelling, so every projection from here on reports DEACTIVATING. The end
        // handling then writes INACTIVE with stoppedText instead of ERROR.
        stopRequested = true
        // Keeps activeParams and since; only the phase and the message change.
        status.update { it.copy(phase = StrategyPhase.DEACTIVATING, message = stopRequestedText.de, messageText = stopRequestedText) }
        // Does not wait for the task to end. The final phase is set later by onRunningTaskChanged,
        // when the watch emits null.
        TaskManager.cancel(taskId)
        logger.info { "MMS remote gestoppt (Task ${taskId.value})" }
        TransitionResult.Applied(status.value)
    }

    /**
     * Called one emission at a time from the collector started in init.
     */
    private suspend fun onRunningTaskChanged(taskId: TaskId?) {
        // Stopped outside the lock and before anything else, so the old collector cannot overwrite
        // the final status written below.
        stateCollector?.cancelAndJoin()
        stateCollector = null
        mutex.withLock {
            val previous = runningTaskId
            runningTaskId = taskId
            if (taskId == null) {
                // Nothing tracked, or the tracked task is still running: nothing has ended.
                if (previous == null || TaskManager.getTaskState(previous)?.isTerminal == false) {
                    // Keeps a non-terminal task reachable by deactivate even when the watch
                    // emitted null for it.
                    runningTaskId = previous
                    return
                }
                // A task that ended before it was seen shows its final state first.
                (TaskManager.getTask(previous) as? MMSTask)?.let { status.value = project(it.strategyState.value) }
                // Ein Fehler ohne Operator-Stopp bleibt als ERROR sichtbar.
                val faulted = status.value.phase == StrategyPhase.ERROR && !stopRequested
                // Example: with stopRequested, the projection gives DEACTIVATING and faulted is
                // false, so the result is INACTIVE with stoppedText. Without a stop and with an
                // Error status, it stays ERROR with the task's message. A task that ended any
                // other way becomes INACTIVE and keeps its last message.
                status.update {
                    it.copy(
                        phase = if (faulted) StrategyPhase.ERROR else StrategyPhase.INACTIVE,
                        activeParams = null,
                        since = null,
                        message = if (stopRequested) stoppedText.de else it.message,
                        messageText = if (stopRequested) stoppedText else it.messageText
                    )
                }
                // Clears the run's fields so that the next activate or projection starts empty.
                stopRequested = false
                remoteParams = null
                since = null
                return
            }
        }
        (TaskManager.getTask(taskId ?: return) as? MMSTask)?.let { task ->
            stateCollector = launch { task.strategyState.collect { status.value = project(it) } }
        }
    }

    /** Projiziert den MMS-Task-State auf die Remote-Sicht; ein angeforderter Operator-Stopp hat Vorrang vor dem
     *  beobachteten Zustand. */
    fun project(state: MMSState): MmsStatus {
        // A pending stop outranks Error. Idle maps to ACTIVATING, and any other status maps to
        // ACTIVE.
        val phase = when {
            stopRequested -> StrategyPhase.DEACTIVATING
            state.status is StrategyStatus.Error -> StrategyPhase.ERROR
            state.status is StrategyStatus.Idle -> StrategyPhase.ACTIVATING
            else -> StrategyPhase.ACTIVE
        }
        // activeParams and since come from activate's fields, not from the task state. The message
        // is rendered in German for the plain field and as remoteText for the client.
        return MmsStatus(
            phase = phase,
            activeParams = remoteParams,
            since = since,
            message = state.message?.render(Locale.GERMAN),
            messageText = state.message?.remoteText(),
            spxPrice = state.spxPrice?.toWireDecimal(),
            priceIndex = state.priceIndex,
            longStrike = state.longStrike?.toWire(state.longStrikeValid),
            shortStrike = state.shortStrike?.toWire(state.shortStrikeValid)
        )
    }

    // region Mapping

    private fun StrikeInfo.toWire(valid: Boolean) = MmsStrikeStatus(
        symbol = option.symbol,
        bid = bid?.toWireDecimal(),
        ask = ask?.toWireDecimal(),
        valid = valid
    )

    /**
     * BULL selects LONG with the put legs; any other zone selects SHORT with the call legs.
     */
    private fun MmsParams.toTask(): MMSTask {
        // BULL handelt die Put-Seite, sonst die Call-Seite
        val direction = if (zone == Zone.BULL) Direction.LONG else Direction.SHORT
        val longLeg = if (direction == Direction.LONG) longPut else longCall
        val shortLeg = if (direction == Direction.LONG) shortPut else shortCall
        // Arguments are positional, so their order must match the MMSTask constructor. The long
        // leg's target price and deviation are passed only when autoOpenLongs is set. The short
        // leg's targetPrice and maxDeviation must be non-null, or !! throws inside activate. The
        // session falls back to SessionFactory.TWS when no market is chosen.
        return MMSTask(
            ConnectionManager.connections,
            (ConnectionManager.activeMarket.chosen.value ?: SessionFactory.TWS).value,
            accountId.value,
            ConnectionManager.desks,
            transmitToExchange,
            quantity,
            if (autoOpenLongs) longLeg.targetPrice!!.toDouble() else null,
            if (autoOpenLongs) longLeg.maxDeviation!! else null,
            shortLeg.targetPrice!!.toDouble(),
            shortLeg.maxDeviation!!,
            shortLeg.takeProfit,
            shortLeg.stopLoss,
            direction,
            zoneStart.toDouble(),
            zoneEnd.toDouble(),
            startTime,
            endTime,
            maxSignals,
            PriceIndexConfig(
                priceIndex.period,
                priceIndex.sma,
                priceIndex.longThresholds.t1,
                priceIndex.longThresholds.t2,
                priceIndex.longThresholds.t3,
                priceIndex.shortThresholds.t1,
                priceIndex.shortThresholds.t2,
                priceIndex.shortThresholds.t3
            )
        )
    }

    // endregion
}
