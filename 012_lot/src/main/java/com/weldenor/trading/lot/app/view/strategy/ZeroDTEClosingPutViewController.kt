/*
 * Bridges a closing-put strategy and its scheduled task to one view state for the UI. It owns a
 * strategy instance and, from init, launches collectors that copy the strategy's checklist state,
 * two license feature flags and the first non-terminal scheduled task into `state`, while
 * funnelling strategy and task alerts into one `alerts` flow. User actions read the current state
 * snapshot and act only when a healthy market, desk or chosen account is available. Every
 * coroutine runs under a SupervisorJob whose parent is parentJob, so cancelling the parent stops
 * all collectors.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.ZeroDTEClosingPutStrategy
import com.weldenor.trading.lot.business.strategy.ZeroDTEClosingPutTask
import com.weldenor.trading.lot.business.strategy.checkPreConditions
import com.weldenor.trading.lot.business.strategy.placeOrder
import com.weldenor.trading.lot.business.strategy.state.ChecklistStep
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalTime

@Suppress("MemberVisibilityCanBePrivate")
internal class ZeroDTEClosingPutViewController(
    parentJob: Job,
) : CoroutineScope by CoroutineScope(SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()) {
    internal val strategy = ZeroDTEClosingPutStrategy()

    val state = MutableStateFlow(
        ZeroDTEClosingPutViewState(
            strategyState = strategy.state.value as ChecklistStrategyState,
        )
    )

    /**
     * Up to 8 alerts can wait for slow subscribers before emit suspends the forwarding collector.
     */
    val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)
    /**
     * Kept so the forwarding of the previous task's alerts can be cancelled when the tracked task
     * changes.
     */
    internal var taskAlertsCollectorJob: Job? = null

    val deskSelection = AccountChoice(this)

    val validTimeNY: ClosedRange<LocalTime> get() = strategy.validTimeNY
    val validTimeLocal: ClosedRange<LocalTime> get() = strategy.validTimeLocal
    val stepWeekdayTime: ChecklistStep get() = strategy.stepWeekdayTime
    val stepRoc10: ChecklistStep get() = strategy.stepRoc10
    val stepOption: ChecklistStep get() = strategy.stepOption

    /**
     * Re-reads ConnectionManager.activeMarket on each access, so callers get whichever market flow
     * is current at that moment.
     */
    val market: StateFlow<Market?> get() = ConnectionManager.activeMarket.value
    /**
     * Null both when no market is set and when the market is unhealthy.
     */
    internal fun getHealthyMarket(): Market? = market.value?.let { it.takeIf { it.healthy } }

    init {
        // Re-run the precondition checks whenever the market becomes healthy
        launch {
            market.map { it?.healthy == true }
                .distinctUntilChanged()
                .collect { healthy ->
                    if (healthy) {
                        getHealthyMarket()?.let { strategy.checkPreConditions(it) }
                    }
                }
        }

        launch {
            strategy.state.collect { strategyState ->
                state.update { it.copy(strategyState = strategyState as ChecklistStrategyState) }
            }
        }

        launch {
            strategy.alerts.collect { alerts.emit(it) }
        }

        // Track the scheduled task and forward its alerts
        launch {
            TaskManager.tasks
                .map { tasks -> tasks.filter { !it.state.isTerminal }.mapNotNull { TaskManager.getTask(it.id) }.filterIsInstance<ZeroDTEClosingPutTask>().firstOrNull() }
                .distinctUntilChanged()
                .collect { task ->
                    state.update { it.copy(scheduledTaskId = task?.id) }
                    // Cancelling first stops alerts from a task no longer tracked; with no task
                    // the job becomes null.
                    taskAlertsCollectorJob?.cancel()
                    taskAlertsCollectorJob = task?.let { scheduled ->
                        launch { scheduled.alerts.collect { alerts.emit(it) } }
                    }
                }
        }

        launch {
            LicenseManager.featureIgnorePreconditionState(this)
                .collect { enabled -> state.update { it.copy(ignorePreconditionAvailable = enabled) } }
        }

        launch {
            LicenseManager.featureTimeBasedTradingState(this)
                .collect { enabled -> state.update { it.copy(timeBasedTradingAvailable = enabled) } }
        }
    }

    fun setQuantity(value: Int) {
        state.update { it.copy(quantity = value) }
    }

    fun setTransmit(value: Boolean) {
        state.update { it.copy(transmit = value) }
    }

    fun recheckPreconditions() {
        // Returns silently without a healthy market; the check runs asynchronously.
        val market = getHealthyMarket() ?: return
        launch {
            strategy.checkPreConditions(market)
        }
    }

    fun skipPreconditions() {
        val market = getHealthyMarket() ?: return
        launch {
            strategy.skipPreConditions(market)
        }
    }

    fun placeOrder() {
        // The snapshot is taken before launching, so the order uses quantity and transmit as they
        // were when called.
        val state = state.value
        // Requires a healthy desk whose orders is non-null; otherwise nothing is placed.
        val desk = deskSelection.value.value?.takeIf { it.healthy && it.orders != null } ?: return
        launch {
            strategy.placeOrder(desk, state.quantity, null, state.transmit, false)
        }
    }

    fun scheduleTrade() {
        val state = state.value
        // Nothing is submitted until an account has been chosen.
        val accountKey = deskSelection.chosen.value ?: return

        TaskManager.submit(
            ZeroDTEClosingPutTask(
                size = state.quantity,
                account = accountKey,
                desks = ConnectionManager.desks,
                transmit = state.transmit,
            )
        )
    }

    fun cancelScheduledTrade() {
        // Does nothing when no task is tracked.
        state.value.scheduledTaskId?.let { TaskManager.cancel(it) }
    }
}
