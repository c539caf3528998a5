/*
 * Holds a strategy screen's state and works out what the view shows from the checklist state and
 * the scheduled task. Quantity and the flags are stored, and every other property is recomputed on
 * each read, so a copy with new values stays consistent. A scheduled task blocks placing orders
 * and starting another schedule.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.task.TaskId

internal data class ZeroDTEOpeningPutIWMState(
    val quantity: Int? = 1,
    val transmit: Boolean = false,
    val transmitReady: Boolean = false,
    val scheduledTaskId: TaskId? = null,
    val timeBasedTradingAvailable: Boolean = false,
    val ignorePreconditionAvailable: Boolean = false,
    val strategyState: ChecklistStrategyState
) {
    val running: Boolean get() = strategyState.status == StrategyStatus.Running
    val message: StrategyMessage? get() = strategyState.message
    val error: Boolean get() = strategyState.status is StrategyStatus.Error
    val success: Boolean get() = strategyState.status == StrategyStatus.Success
    val taskRunning: Boolean get() = scheduledTaskId != null

    /**
     * Every condition must hold, so a null quantity or a missing preview blocks the order even
     * when the checklist allows it.
     */
    val canPlaceOrder: Boolean
        get() = !running
            && quantity != null
            && strategyState.canPlaceOrder
            && strategyState.orderPreview != null
            && !taskRunning

    val orderPreview: List<PreviewPart>
        get() {
            // With no preview the result is an empty list, so the view renders nothing.
            val preview = strategyState.orderPreview ?: return emptyList()
            // Parts come in render order: the change notice first, then the symbol, then one part
            // per order line. For example, two orders and no change give three parts.
            return buildList {
                if (preview.contractChanged) add(PreviewPart.ContractChanged)
                add(PreviewPart.Contracts(preview.symbol))
                preview.orders.forEach { line -> add(PreviewPart.OrderLine(line)) }
            }
        }

    /** Where the screen stands, read from the checklist and the scheduled task. */
    enum class State { IDLE, ENTERING_ORDER, MONITORING_SCHEDULE, MONITORING_TRADE, FILLED, CANCELLING, FAILED }

    /**
     * The checks run top to bottom, so a scheduled task shows MONITORING_SCHEDULE even while the
     * strategy runs, and checklist errors give FAILED even when the status is Success.
     */
    val state: State
        get() = when {
            taskRunning -> State.MONITORING_SCHEDULE
            running -> State.ENTERING_ORDER
            error || strategyState.hasErrors -> State.FAILED
            success -> State.FILLED
            else -> State.IDLE
        }

    /** No scheduled trade is left to cancel. */
    val closed: Boolean get() = !taskRunning

    val statusMessage: StrategyMessage? get() = message

    val canStartTrade: Boolean get() = canPlaceOrder

    /** Scheduling needs the time-based trading feature and no task already scheduled. */
    val canStartSchedule: Boolean get() = timeBasedTradingAvailable && !taskRunning

    /** Checklist steps in the strategy's order: passed (true), failed (false) or not yet checked (null). */
    val checkStep1: Boolean? get() = stepPassed(0)
    val checkStep2: Boolean? get() = stepPassed(1)
    val checkStep3: Boolean? get() = stepPassed(2)
    val checkStep4: Boolean? get() = stepPassed(3)

    /**
     * Warnings count as passed, while an index past the end of the steps or any other status gives
     * null.
     */
    private fun stepPassed(index: Int): Boolean? = when (strategyState.steps.getOrNull(index)?.status) {
        is ChecklistStepStatus.Success, is ChecklistStepStatus.Warning -> true
        is ChecklistStepStatus.Error -> false
        else -> null
    }

    sealed interface PreviewPart {
        data object ContractChanged : PreviewPart
        data class Contracts(val symbol: String) : PreviewPart
        data class OrderLine(val text: String) : PreviewPart
    }
}
