/*
 * Gathers SPX Iron Condor strategy state, license feature flags, stored defaults and the running
 * task into one state flow for the UI, and turns user actions into strategy calls or task
 * submissions. The collectors started in init keep that flow current. One reruns precondition
 * checks when the healthy market's source changes, one mirrors the strategy state, and one follows
 * the strategy state of whichever submitted task matches scheduledTaskId. startTrade and
 * resumeMonitoring submit a task and record its id. While that id is set, both return without
 * submitting.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.today
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.relay.SpxIronCondorDefaults
import com.weldenor.trading.lot.app.relay.SpxIronCondorDefaultsStore
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.app.view.helper.presetTransmit
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.SpxIronCondorJournal
import com.weldenor.trading.lot.business.strategy.SpxIronCondorStrategy
import com.weldenor.trading.lot.business.strategy.SpxIronCondorTask
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Owns SPX Iron Condor strategy state for the UI: drives [SpxIronCondorStrategy] from the
 * active market, hands order submission to [SpxIronCondorTask] through [TaskManager], and
 * watches the scheduled task to keep UI state in sync.
 */
internal class SpxIronCondorController(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
) {
    private val strategy = SpxIronCondorStrategy()
    private val journal = SpxIronCondorJournal()

    /**
     * Seeded with the strategy's current state so the UI has a value before the mirroring
     * collector runs.
     */
    val state = MutableStateFlow(SpxIronCondorState(strategyState = strategy.state.value))

    val manualWindowNY get() = SpxIronCondorStrategy.MANUAL_WINDOW_NY

    val manualWindowLocal get() = strategy.manualWindowLocal

    val steps get() = listOf(
        strategy.stepTradingDay,
        strategy.stepNetRank,
        strategy.stepHhiRank,
        strategy.stepVolume,
        strategy.stepOption,
    )

    // The active market comes from the connection manager.
    val market get() = ConnectionManager.activeMarket.value

    internal val healthyMarket get() = market.value?.takeIf { it.healthy }

    /**
     * The extra buffer lets up to 16 alerts queue for slow subscribers without suspending the
     * emitter. With no subscriber, alerts are not kept.
     */
    val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 16)

    /**
     * The lambda supplies the stored account id that AccountChoice preselects.
     */
    val deskSelection = AccountChoice(this) { SpxIronCondorDefaultsStore.load()?.accountId }

    /**
     * Holds the collector for the current task's strategy state so it can be cancelled when the
     * matched task changes.
     */
    private var taskStrategyCollectorJob: Job? = null

    init {
        launch {
            // The source is null whenever the market is missing or unhealthy. So a market that
            // goes unhealthy and recovers on the same source emits source, null, source, and the
            // check runs again.
            market.map { it?.takeIf { m -> m.healthy }?.source }
                .distinctUntilChanged()
                .collect {
                    // Checks the market's current value, not the mapped source.
                    it?.let { check(market.value!!) }
                }
        }
        launch {
            strategy.state.collect {
                state.update { c -> c.copy(strategyState = it) }
            }
        }

        launch {
            // Resolves to the task whose id equals scheduledTaskId, or null when there is no id,
            // no match, or the task is not an SpxIronCondorTask. This is re-evaluated only when
            // the task list emits.
            TaskManager.tasks
                .map { tasks -> tasks.find { it.id == state.value.scheduledTaskId }?.let { TaskManager.getTask(it.id) as? SpxIronCondorTask } }
                .distinctUntilChanged()
                .collect { task ->
                    taskStrategyCollectorJob?.cancel()

                    taskStrategyCollectorJob = null
                    task ?: return@collect
                    val taskId = task.id
                    taskStrategyCollectorJob = launch {
                        task.strategyState.collect {
                            // Skips updates from a task that is no longer the scheduled one.
                            if (taskId == state.value.scheduledTaskId) {
                                // Both this and the direct strategy mirror write strategyState, so
                                // the later write wins.
                                state.update { c -> c.copy(strategyState = it) }
                            }
                        }
                    }
                }
        }

        launch {
            val defaults = SpxIronCondorDefaultsStore.load()
            // transmitReady becomes true even when nothing is stored, in which case presetTransmit
            // gets null.
            launch {
                // the account itself is preselected by deskSelection from the same defaults
                state.update { it.copy(transmit = presetTransmit(defaults?.transmitToExchange), transmitReady = true) }
            }
            // The contract count is overwritten only when defaults exist.
            defaults?.let { d -> state.update { it.copy(contracts = d.quantity) } }
        }

        launch {
            LicenseManager.featureIgnorePreconditionState(this)
                .collect { collect ->
                    state.update { c ->
                        c.copy(ignorePreconditionAvailable = collect)
                    }
                }
        }

        launch {
            LicenseManager.featureTimeBasedTradingState(this)
                .collect { enabled ->
                    state.update { c ->
                        c.copy(timeBasedTradingAvailable = enabled)
                    }
                }
        }

        refreshJournal()
    }

    internal fun refreshJournal() {
        launch(Dispatchers.IO) {
            // A stats failure becomes null. loadOpenPosition is not wrapped, so a failure there
            // ends this coroutine before state is updated.
            val stats = runCatching { journal.stats() }.getOrNull()
            val now = today(newYorkTimezone).toString()
            val preview = journal.loadOpenPosition()
            // Drop positions left over from a previous trading day.
            val filteredPreview = if (preview?.date == now) preview else null
            state.update { it.copy(openPosition = filteredPreview, stats = stats) }
        }
    }

    private fun applySettings() {
        // Copied before every strategy call so the strategy sees the UI's latest settings.
        strategy.settings = state.value.settings
    }

    private fun persist(accountId: String) {
        // Captured before launching, so the stored values are those at call time.
        val s = state.value
        launch {
            SpxIronCondorDefaultsStore.store(SpxIronCondorDefaults(accountId = accountId, transmitToExchange = s.transmit, quantity = s.contracts))
        }
    }

    fun setManualRelease(value: Boolean) {
        state.update { it.copy(manualRelease = value) }
    }

    fun setContracts(value: Int) {
        state.update { it.copy(contracts = value) }
    }

    fun setTransmit(value: Boolean) {
        state.update { it.copy(transmit = value) }
    }

    internal suspend fun check(market: Market) {
        applySettings()
        strategy.checkPreConditions(market)
    }

    fun recheckPreconditions() {
        // Does nothing when there is no healthy market.
        val market = healthyMarket ?: return
        launch { check(market) }
    }

    fun skipPreconditions() {
        val market = healthyMarket ?: return
        launch {
            applySettings()
            strategy.skipPreConditions(market)
        }
    }

    fun startTrade(wait: Boolean) {
        val st = state.value
        // At most one submitted task is tracked.
        if (st.scheduledTaskId != null) return

        // Scheduled trades use the chosen account; immediate trades need the selected desk
        // to be healthy with its orders loaded.
        val accountId: AccountKey = if (wait) {
            // A scheduled trade uses the chosen account without checking its health.
            deskSelection.chosen.value
        } else {
            deskSelection.value.value
                ?.takeIf { acc -> acc.healthy && acc.orders != null }
                ?.ref
        } ?: return

        val mode = if (wait) SpxIronCondorTask.Mode.Scheduled
        else SpxIronCondorTask.Mode.Immediate

        val id = TaskManager.submit(
            SpxIronCondorTask(
                mode = mode,
                account = accountId,
                desks = ConnectionManager.desks,
                transmit = st.transmit,
                settings = st.settings,
                ignorePreconditions = st.strategyState.ignored,
                expectedContracts = if (!wait) st.strategyState.orderPreview?.contracts else null,
            )
        )

        // Recording the id blocks further submissions and lets the task watcher attach to the new
        // task.
        state.update { it.copy(scheduledTaskId = id) }
        // The account, transmit flag and contracts become the next session's defaults.
        persist(accountId.value)
    }

    fun resumeMonitoring() {
        val st = state.value
        // Resuming needs an open position from the journal for today.
        val preview = st.openPosition ?: return
        if (st.scheduledTaskId != null) return

        // The resumed task always transmits and uses the account stored with the position.
        val id = TaskManager.submit(
            SpxIronCondorTask(
                mode = SpxIronCondorTask.Mode.Resume(preview),
                account = AccountKey(preview.account),
                desks = ConnectionManager.desks,
                transmit = true,
                settings = st.settings,
            )
        )

        state.update { it.copy(scheduledTaskId = id) }
    }

    fun cancelTrade() {
        // Only asks the task manager to cancel. The id stays in state here.
        state.value.scheduledTaskId?.let { TaskManager.cancel(it) }
    }
}
