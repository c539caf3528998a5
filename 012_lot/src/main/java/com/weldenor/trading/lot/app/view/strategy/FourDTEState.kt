/*
 * Holds the screen state for a checklist-driven trading strategy: the user's inputs (quantity,
 * transmit flags, scheduled task id, feature availability) together with a ChecklistStrategyState.
 * Every other property is computed on each read from these values, so copying the data class with
 * a new strategyState refreshes all the flags. orderPreview turns the strategy's order preview
 * into an ordered list of PreviewPart items.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.task.TaskId

data class FourDTEState(
    val quantity: Int? = 1,
    val transmit: Boolean = false,
    val transmitReady: Boolean = false,
    val scheduledTaskId: TaskId? = null,
    val timeBasedTradingAvailable: Boolean = false,
    val ignorePreconditionAvailable: Boolean = false,
    val strategyState: ChecklistStrategyState
) {
    val running: Boolean
        get() = strategyState.status == StrategyStatus.Running

    val message: StrategyMessage?
        get() = strategyState.message

    /**
     * Error is matched by type, so any Error instance counts, while Running and Success are
     * compared by equality.
     */
    val error: Boolean
        get() = strategyState.status is StrategyStatus.Error

    val success: Boolean
        get() = strategyState.status == StrategyStatus.Success

    /**
     * Any non-null scheduledTaskId counts as a scheduled task in progress.
     */
    val taskRunning: Boolean
        get() = scheduledTaskId != null

    /**
     * All five conditions must hold; for example, a null quantity blocks placement even when a
     * preview exists and nothing is running.
     */
    val canPlaceOrder: Boolean
        get() = !running && quantity != null && strategyState.canPlaceOrder && strategyState.orderPreview != null && !taskRunning
    val canPlace: Boolean get() = canPlaceOrder

    /** A strategy run or a scheduled trade is in progress. */
    val busy: Boolean get() = running || taskRunning
    val tradeRunning: Boolean get() = taskRunning

    /** Failed preconditions can be skipped where the licence allows it. */
    val preconditionsFailed: Boolean
        get() = ignorePreconditionAvailable && strategyState.hasErrors && !strategyState.ignored

    /** The preview parts, or null while there is no preview. */
    val preview: List<PreviewPart>? get() = strategyState.orderPreview?.let { orderPreview }

    val orderPreview: List<PreviewPart>
        get() {
            // With no preview this gives an empty list, whereas preview gives null in that case.
            val preview = strategyState.orderPreview ?: return emptyList()

            // The order is an optional ContractChanged marker, then the Contract symbol, then one
            // OrderLine per order; a changed contract with two orders yields four parts.
            return buildList {
                if (preview.contractChanged) {
                    add(PreviewPart.ContractChanged)
                }

                add(PreviewPart.Contract(symbol = preview.symbol))

                preview.orders.forEach { order ->
                    add(PreviewPart.OrderLine(order))
                }
            }
        }

    sealed interface PreviewPart {
        data object ContractChanged : PreviewPart

        data class Contract(
            val symbol: String
        ) : PreviewPart

        data class OrderLine(
            val text: String
        ) : PreviewPart
    }
}
