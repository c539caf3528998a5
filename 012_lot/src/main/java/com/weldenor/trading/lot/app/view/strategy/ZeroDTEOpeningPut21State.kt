/*
 * Holds the state of one strategy screen and derives the flags and preview rows a view reads from
 * it. Most values come from strategyState, whose status sets running, error and success, and from
 * scheduledTaskId, whose presence marks a scheduled task.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.task.TaskId

internal data class ZeroDTEOpeningPut21State(
    val quantity: Int? = 1,
    val transmit: Boolean = false,
    val transmitReady: Boolean = false,
    val scheduledTaskId: TaskId? = null,
    val timeBasedTradingAvailable: Boolean = false,
    val ignorePreconditionAvailable: Boolean = false,
    val strategyState: ChecklistStrategyState,
) {
    val running: Boolean
        get() = strategyState.status == StrategyStatus.Running

    val message: StrategyMessage?
        get() = strategyState.message

    val error: Boolean
        get() = strategyState.status is StrategyStatus.Error

    val success: Boolean
        get() = strategyState.status == StrategyStatus.Success

    val taskRunning: Boolean
        get() = scheduledTaskId != null

    /**
     * Needs a quantity, a preview and the strategy's own permission, and is blocked while the
     * strategy runs or a task is scheduled; a null quantity gives false even with a preview.
     */
    val canPlaceOrder: Boolean
        get() = !running &&
            quantity != null &&
            strategyState.canPlaceOrder &&
            strategyState.orderPreview != null &&
            !taskRunning

    val orderPreview: List<PreviewPart>
        get() {
            // With no preview from the strategy the list is empty, which also makes showPreview
            // false.
            val preview = strategyState.orderPreview ?: return emptyList()
            return buildList {
                // The changed-contract marker comes first when set, then the symbol, then one line
                // per order in the preview's order; a changed contract with two orders gives four
                // parts.
                if (preview.contractChanged) add(PreviewPart.ContractChanged)
                add(PreviewPart.Contract(preview.symbol))
                preview.orders.forEach { order ->
                    add(PreviewPart.OrderLine(order))
                }
            }
        }

    /** The recheck button is disabled while the strategy runs. */
    val showRecheck: Boolean
        get() = running

    /** The transmit check box is disabled until transmitting is ready. */
    val showTransmit: Boolean
        get() = !transmitReady

    /**
     * This alias and canPlace forward to orderPreview and canPlaceOrder, and the list is rebuilt
     * on every read.
     */
    val preview: List<PreviewPart>
        get() = orderPreview

    val showPreview: Boolean
        get() = orderPreview.isNotEmpty()

    val canPlace: Boolean
        get() = canPlaceOrder

    /** Placing is offered while no task is scheduled; cancelling only while one is. */
    val showPlace: Boolean
        get() = !taskRunning

    /** Scheduling needs the time-based trading feature and no task already scheduled. */
    val showSchedule: Boolean
        get() = timeBasedTradingAvailable && !taskRunning

    /**
     * Set while the strategy runs, whether or not scheduling is shown.
     */
    val showScheduleDisabled: Boolean
        get() = running

    val showCancel: Boolean
        get() = taskRunning

    val showWorking: Boolean
        get() = running

    /**
     * Rows of the order preview, in the order orderPreview adds them.
     */
    sealed interface PreviewPart {
        data object ContractChanged : PreviewPart

        data class Contract(val symbol: String) : PreviewPart

        data class OrderLine(val text: String) : PreviewPart
    }
}
