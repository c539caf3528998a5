package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.view.helper.AccountChoice
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.MagicMahomesStrategyTask
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Controller of the Magic Mahomes screen: holds the form in [state], starts the trade as a
 * [MagicMahomesStrategyTask] (right away or scheduled) and mirrors the task's strategy state into
 * the screen until the task has ended.
 */
internal class MagicMahomesController(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
) {
    /**
     * The form and task status of the screen. The getters and setters below read and write it
     * directly.
     */
    val state = MutableStateFlow(MagicMahomesState())

    /** Rejected orders of the running task. */
    val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

    val deskSelection = AccountChoice(this)

    var quantity: Int
        get() = state.value.quantity
        set(value) = state.update { it.copy(quantity = value) }

    var transmit: Boolean
        get() = state.value.transmit
        set(value) = state.update { it.copy(transmit = value) }

    /**
     * Follows the licence for time-based trading, which decides whether the schedule button shows.
     * Suspends until the caller's scope is cancelled.
     */
    suspend fun run() {
        // The licence collection is tied to this call, so cancelling the caller stops it.
        coroutineScope {
            LicenseManager.featureTimeBasedTradingState(this).collect { available ->
                state.update { it.copy(timeBasedTradingAvailable = available) }
            }
        }
    }

    /**
     * Submits the trade for the chosen account; with [wait] the task waits for the entry window.
     * Only one task runs at a time.
     */
    fun startTrade(wait: Boolean) {
        val s = state.value
        // A scheduled task id blocks a second start. Only the watcher below clears it, once the
        // task is terminal.
        if (s.scheduledTaskId != null) return
        // With no account chosen, nothing is submitted and the state stays unchanged.
        val account = deskSelection.chosen.value ?: return
        val task = MagicMahomesStrategyTask(s.quantity, account, ConnectionManager.desks, s.transmit, wait)
        val taskId = TaskManager.submit(task)
        state.update { it.copy(scheduledTaskId = taskId) }
        launch {
            // Both collectors run under one job so that a single cancel stops them.
            val follower = launch {
                launch { task.alerts.collect { alerts.emit(it) } }
                task.strategyState.collect { st -> state.update { it.copy(strategyState = st) } }
            }
            task.state.first { it.isTerminal }
            follower.cancel()
            // The follower is already cancelled, so the task's last strategy state is copied here
            // in case the collector missed it.
            state.update { it.copy(scheduledTaskId = null, strategyState = task.strategyState.value) }
        }
    }

    /** Cancels the running task; [startTrade]'s watcher clears the id once it has ended. */
    fun cancelTrade() {
        // Without a scheduled task id this does nothing.
        state.value.scheduledTaskId?.let { TaskManager.cancel(it) }
    }
}
