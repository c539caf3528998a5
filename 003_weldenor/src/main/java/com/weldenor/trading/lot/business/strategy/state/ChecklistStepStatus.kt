/*
 * A closed set of outcomes for one checklist step, each exposing an optional StrategyMessage.
 */
package com.weldenor.trading.lot.business.strategy.state

sealed interface ChecklistStepStatus {
    val message: StrategyMessage?

    data object Unchecked : ChecklistStepStatus {
        override val message: StrategyMessage? = null
    }

    data class Success(
        override val message: StrategyMessage? = null
    ) : ChecklistStepStatus

    /**
     * Warning still counts as passed for canPlaceOrder, but unlike Success it requires a message.
     */
    data class Warning(
        override val message: StrategyMessage
    ) : ChecklistStepStatus

    data class Error(
        override val message: StrategyMessage
    ) : ChecklistStepStatus
}
