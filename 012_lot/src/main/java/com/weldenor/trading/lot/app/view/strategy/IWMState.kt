/*
 * Holds immutable state for the IWM strategy view, with capital, margin and transmit inputs, an
 * optional scheduled task id and the strategy state. Derived flags read from these fields, and the
 * task id alone decides whether a task counts as running.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.task.TaskId

internal data class IWMState(
    val allocatedCapital: XBigNum = 25_000.toXBigNum(),
    val iwmMargin: XBigNum = 7_500.toXBigNum(),
    val transmit: Boolean = false,

    val scheduledTaskId: TaskId? = null,

    val strategyState: SimpleStrategyState = SimpleStrategyState()
) {
    val message get() = strategyState.message
    /**
     * Any Error status matches, whatever it carries, because the check is by type rather than
     * equality.
     */
    val error get() = strategyState.status is StrategyStatus.Error
    val success get() = strategyState.status == StrategyStatus.Success
    /**
     * Setting scheduledTaskId back to null is what ends the running state and shows execute again.
     */
    val taskRunning get() = scheduledTaskId != null
    /**
     * Same value as error.
     */
    val isError get() = error
    /** Execute shows while idle; cancel and the progress indicator while the task runs. */
    val executeVisible get() = !taskRunning
    val cancelVisible get() = taskRunning
    val progressVisible get() = taskRunning
}
