/*
 * Holds the view state of a checklist strategy screen and derives, from the wrapped strategy state
 * and an optional scheduled task id, which controls are visible or enabled and which preview lines
 * to show. All derived values are getters, so they are recomputed from the current fields on each
 * read.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.task.TaskId

internal data class FourtyFiveDTEState(
    val quantity: Int = 1,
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

    /**
     * Error is matched by type with `is`, while Running and Success are compared with `==`.
     */
    val error: Boolean
        get() = strategyState.status is StrategyStatus.Error

    val success: Boolean
        get() = strategyState.status == StrategyStatus.Success

    /**
     * A task counts as running whenever an id is set, whatever the strategy status is.
     */
    val taskRunning: Boolean
        get() = scheduledTaskId != null

    /**
     * For example, while idle, with the strategy allowing an order, a preview present and no task,
     * this is true; setting scheduledTaskId alone turns it false.
     */
    val canPlaceOrder: Boolean
        get() = !running &&
                strategyState.canPlaceOrder &&
                strategyState.orderPreview != null &&
                !taskRunning

    val canPlace: Boolean get() = canPlaceOrder
    val recheckDisabled: Boolean get() = running || taskRunning
    val transmitDisabled: Boolean get() = running || taskRunning

    /** Failed preconditions can be skipped where the licence allows it. */
    val skipVisible: Boolean
        get() = ignorePreconditionAvailable && strategyState.hasErrors && !strategyState.ignored

    /** The preview parts, or null while there is no preview. */
    val preview: List<PreviewPart>? get() = strategyState.orderPreview?.let { orderPreview }
    val previewVisible: Boolean get() = strategyState.orderPreview != null

    /** Place shows while idle, schedule only with time-based trading; cancel while a task runs. */
    val placeVisible: Boolean get() = !taskRunning
    val scheduleVisible: Boolean get() = !taskRunning && timeBasedTradingAvailable
    val cancelVisible: Boolean get() = taskRunning
    val progressVisible: Boolean get() = running || taskRunning

    val orderPreview: List<PreviewPart>
        get() {
            // Without a preview this yields an empty list, whereas preview yields null.
            val preview = strategyState.orderPreview ?: return emptyList()
            return buildList {
                // The contract-changed notice comes first, then the contracts line, then one line
                // per order in the given order; a changed contract with two orders gives four
                // parts.
                if (preview.contractChanged) {
                    add(PreviewPart.ContractChanged)
                }
                add(PreviewPart.Contracts(preview.symbol))
                preview.orders.forEach { order -> add(PreviewPart.OrderLine(order)) }
            }
        }

    sealed interface PreviewPart {
        data object ContractChanged : PreviewPart
        data class Contracts(val symbol: String) : PreviewPart
        data class OrderLine(val text: String) : PreviewPart
    }
}
