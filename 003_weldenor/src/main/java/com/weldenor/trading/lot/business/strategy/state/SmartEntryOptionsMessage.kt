/*
 * Lists the messages a smart-entry options strategy can report, as one sealed family under
 * StrategyMessage, so a `when` over them can be exhaustive. Input and price problems carry their
 * values, while order-progress notices carry none.
 */
package com.weldenor.trading.lot.business.strategy.state

sealed interface SmartEntryOptionsMessage : StrategyMessage {
    data object SpxNotAvailableInFreePlan : SmartEntryOptionsMessage
    data class InvalidTakeProfit(val value: Double) : SmartEntryOptionsMessage
    data class InvalidStopLossMarket(val value: Double) : SmartEntryOptionsMessage
    data class NoCurrentOptionPrice(val symbol: String) : SmartEntryOptionsMessage
    /**
     * Keeps both prices and the tolerance in one message, so a reader can show the gap and the
     * limit together.
     */
    data class PriceDeviationTooLarge(
        val current: Double,
        val target: Double,
        val tolerance: Double,
    ) : SmartEntryOptionsMessage

    /**
     * The objects from here on hold no values, so each one is equal only to itself.
     */
    data object EntryOrderProcessing : SmartEntryOptionsMessage
    data object EntryOrderActive : SmartEntryOptionsMessage
    data object EntryOrderFilled : SmartEntryOptionsMessage
    data object EntryOrderCancelled : SmartEntryOptionsMessage
    data object EntryOrderStateUnknown : SmartEntryOptionsMessage
    data object OrderTransmittedAdjustLimits : SmartEntryOptionsMessage
    data object AwaitingExecution : SmartEntryOptionsMessage
}
