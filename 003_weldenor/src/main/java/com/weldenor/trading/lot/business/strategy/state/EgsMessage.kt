/*
 * Lists every message the EGS strategy flow can report, as a sealed interface under
 * StrategyMessage, so a `when` over it can be exhaustive. Cases without data are singleton
 * objects. Cases that carry data are data classes compared by value.
 */
package com.weldenor.trading.lot.business.strategy.state

/** Strategy messages of the EGS flow. */
sealed interface EgsMessage : StrategyMessage {
    data object ExecutingReconciliation : EgsMessage

    data object AwaitingExchangeResponse : EgsMessage

    data object NoActionsExecuted : EgsMessage

    data class ReconciliationSummary(val lines: List<EgsSummaryLine>) : EgsMessage
    /**
     * The reason is nullable, so an execution error may carry no text at all.
     */
    data class ExecutionError(val reason: String?) : EgsMessage
    data class OpenPriceUnavailable(val assetKey: String) : EgsMessage
    data class LimitOrderWithoutLimitPrice(val assetKey: String) : EgsMessage
    /**
     * Carries the waited duration as a count of seconds.
     */
    data class NoExchangeResponse(val seconds: Long) : EgsMessage

    data object OrderNotFoundAtBroker : EgsMessage

    /** Cancelling the order [orderId] failed, optionally with a [cause]. */
    data class CancelFailed(val orderId: String, val cause: StrategyMessage?) : EgsMessage
    data class ScaleLimitExceeded(val maxScale: String) : EgsMessage
    data class NoResponseWithin(val seconds: Long) : EgsMessage
    data object UnknownError : EgsMessage
}
