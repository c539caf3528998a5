/*
 * Immutable view state for an income trade screen that derives flags, a checklist step status and
 * a flat order preview from the wrapped strategy state and a scheduled task id on each read.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.task.TaskId

internal data class IncomeTradeState(
    val praemie: Double = 100.0,
    val transmit: Boolean = false,
    val transmitReady: Boolean = false,
    val scheduledTaskId: TaskId? = null,
    val strategyState: SimpleStrategyState = SimpleStrategyState()
) {
    val message get() = strategyState.message
    val error get() = strategyState.status is StrategyStatus.Error
    val success get() = strategyState.status == StrategyStatus.Success
    val running get() = strategyState.status == StrategyStatus.Running
    /**
     * A non-null task id alone means a task runs, and busy and tradeActive depend on it.
     */
    val taskRunning get() = scheduledTaskId != null
    /**
     * Placement needs a preview and no strategy run or scheduled task in progress.
     */
    val canPlaceOrder get() = !running && !taskRunning && strategyState.orderPreview != null
    val busy get() = running || taskRunning
    val tradeActive get() = taskRunning
    val contractsDetermined get() = strategyState.orderPreview != null

    val optionStepStatus: ChecklistStepStatus
        get() = when {
            // A preview wins over an error status, so a failed run that still holds a preview
            // shows success.
            strategyState.orderPreview != null -> ChecklistStepStatus.Success()
            strategyState.status is StrategyStatus.Error -> ChecklistStepStatus.Error(
                StrategyMessage.ExecutionFailed
            )

            else -> ChecklistStepStatus.Unchecked
        }

    val orderPreview: List<OrderPreviewPart>
        get() {
            val preview = strategyState.orderPreview ?: return emptyList()

            // Parts come as an optional new-setup notice, then the symbol, then one line per
            // order, so two orders with a changed contract give four parts.
            return buildList {
                if (preview.contractChanged) {
                    add(OrderPreviewPart.NewSetupDetected)
                }

                add(OrderPreviewPart.Contracts(preview.symbol))
                preview.orders.forEach { order ->
                    add(OrderPreviewPart.OrderLine(order))
                }
            }
        }

}
