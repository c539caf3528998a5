/*
 * Immutable screen state for a strategy view: stored fields hold the order settings and the
 * scheduled task, and every flag below is worked out from them on each read.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.task.TaskId

data class MagicMahomesState(
    val quantity: Int = 1,
    val transmit: Boolean = false,
    val scheduledTaskId: TaskId? = null,
    val timeBasedTradingAvailable: Boolean = false,
    val strategyState: SimpleStrategyState = SimpleStrategyState()
) {
    val message: StrategyMessage? get() = strategyState.message

    /**
     * Error is matched by type, so any Error instance sets this, while Success must equal the
     * Success value.
     */
    val error: Boolean get() = strategyState.status is StrategyStatus.Error
    val success: Boolean get() = strategyState.status == StrategyStatus.Success
    /**
     * Holding a task id alone marks a task as running; setting it back to null re-enables order
     * placement.
     */
    val taskRunning: Boolean get() = scheduledTaskId != null
    val canPlaceOrder: Boolean get() = !taskRunning
    val canPlace: Boolean get() = canPlaceOrder

    /** Start shows while idle, schedule only with time-based trading; cancel and progress while a task runs. */
    val startVisible: Boolean get() = !taskRunning
    val scheduleVisible: Boolean get() = !taskRunning && timeBasedTradingAvailable
    val cancelVisible: Boolean get() = taskRunning
    val progressVisible: Boolean get() = taskRunning

}
