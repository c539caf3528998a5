/*
 * Holds the zero-DTE closing-put screen's settings alongside its ChecklistStrategyState and
 * computes its display flags from them on every read, so none of them are stored. Several
 * properties return the same value under two names. The order preview is flattened into
 * PreviewPart entries that renderPreview turns into text.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.task.TaskId

internal data class ZeroDTEClosingPutViewState(
    val quantity: Int = 1,
    val transmit: Boolean = false,
    val scheduledTaskId: TaskId? = null,
    val timeBasedTradingAvailable: Boolean = false,
    val ignorePreconditionAvailable: Boolean = false,
    val strategyState: ChecklistStrategyState
) {
    val running get() = strategyState.status == StrategyStatus.Running
    val message: StrategyMessage? get() = strategyState.message
    val error get() = strategyState.status is StrategyStatus.Error
    val success get() = strategyState.status == StrategyStatus.Success
    val taskRunning get() = scheduledTaskId != null
    /**
     * Placing requires an idle strategy that allows placing, an existing preview and no scheduled
     * task. For example, a set scheduledTaskId alone blocks placing.
     */
    val canPlaceOrder get() = !running && strategyState.canPlaceOrder && strategyState.orderPreview != null && !taskRunning

    /**
     * With no preview this yields an empty list. Otherwise the optional change marker comes first,
     * then the contract symbol, then one line per order in its given order.
     */
    val orderPreview: List<PreviewPart> get() = strategyState.orderPreview?.let { preview ->
        buildList {
            if (preview.contractChanged) {
                add(PreviewPart.ContractChanged)
            }
            add(PreviewPart.Contract(preview.symbol))

            preview.orders.forEach {
                add(PreviewPart.OrderLine(it))
            }

        }

    }.orEmpty()

    /** A precondition check is running. */
    val checking: Boolean get() = running

    val canSkipPreconditions: Boolean get() = ignorePreconditionAvailable && !running

    /** Null while there is nothing to preview. */
    val preview: List<PreviewPart>? get() = orderPreview.takeIf { it.isNotEmpty() }

    val canPlace: Boolean get() = canPlaceOrder

    /** Scheduling needs the time-based trading feature and no trade already scheduled. */
    val canSchedule: Boolean get() = timeBasedTradingAvailable && !taskRunning

    val scheduled: Boolean get() = taskRunning

    val busy: Boolean get() = running

    sealed interface PreviewPart {
        data object ContractChanged : PreviewPart
        data class Contract(val symbol: String) : PreviewPart
        data class OrderLine(val text: String) : PreviewPart
    }
}
