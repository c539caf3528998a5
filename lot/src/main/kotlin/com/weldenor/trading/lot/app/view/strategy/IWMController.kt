package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.business.strategy.IWMStrategyTask
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.task.TaskManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Controller of the IWM screen: holds the form in [state], runs the trade as an [IWMStrategyTask]
 * and mirrors the task's strategy state into the screen until the task has ended.
 *
 * The children run under a SupervisorJob tied to the view's job, so disposing the view stops them.
 */
internal class IWMController(parentJob: Job) : CoroutineScope by CoroutineScope(
    SupervisorJob(parentJob) + Dispatchers.Default + catchWithLogging()
) {
    /**
     * This is the single source of the form and run status. The properties below only read it and
     * copy new values into it.
     */
    val state = MutableStateFlow(IWMState())

    /**
     * Setters go through update, which retries on a concurrent change, so fields written from
     * different threads do not overwrite each other.
     */
    var allocatedCapital: XBigNum
        get() = state.value.allocatedCapital
        set(value) = state.update { it.copy(allocatedCapital = value) }

    var iwmMargin: XBigNum
        get() = state.value.iwmMargin
        set(value) = state.update { it.copy(iwmMargin = value) }

    var transmit: Boolean
        get() = state.value.transmit
        set(value) = state.update { it.copy(transmit = value) }

    /**
     * Submits one IWM task for the desk's account. Only one task runs at a time; the id is cleared
     * once the task has reached a terminal state.
     */
    fun placeOrder(desk: Desk) {
        val s = state.value
        // A task is already scheduled, so a second click does nothing.
        if (s.scheduledTaskId != null) return
        val task = IWMStrategyTask(
            allocatedCapital = s.allocatedCapital,
            iwmMargin = s.iwmMargin,
            account = desk.ref.value,
            transmit = s.transmit,
            desks = ConnectionManager.desks,
        )
        val taskId = TaskManager.submit(task)
        state.update { it.copy(scheduledTaskId = taskId) }
        launch {
            // Mirrors each strategy state while the task runs. It is cancelled once the task is
            // terminal.
            val follower = launch { task.strategyState.collect { st -> state.update { it.copy(strategyState = st) } } }
            task.state.first { it.isTerminal }
            follower.cancel()
            // Takes the final strategy state after the follower stops, so a last update the
            // follower missed still reaches the screen.
            state.update { it.copy(scheduledTaskId = null, strategyState = task.strategyState.value) }
        }
    }

    /** Cancels the running task; the id is cleared by [placeOrder]'s watcher once it has ended. */
    fun cancelTrade() {
        // Does nothing when no task is scheduled.
        state.value.scheduledTaskId?.let { TaskManager.cancel(it) }
    }
}
