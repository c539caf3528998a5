/*
 * Defines a closed set of message values, each carrying only the data needed to describe one
 * situation, with payload-free cases as singleton objects. Because the interface is sealed, an
 * exhaustive when over it must handle every variant, so adding one here forces every such when to
 * be updated.
 */
package com.weldenor.trading.lot.business.strategy.state

/**
 * Every MMS user-facing message is one of these typed variants.
 */
sealed interface MmsMessage : StrategyMessage {
    data class InvalidTakeProfit(val value: Double) : MmsMessage
    data class InvalidStopLoss(val value: Double) : MmsMessage

    /**
     * Data objects exist as a single instance and print as their own name, so they need no fields
     * to be told apart.
     */
    data object NoZeroDteOptions : MmsMessage
    data class NoStrikeForTarget(val order: OrderLabel) : MmsMessage

    data class NoCurrentOptionPrice(
        val order: OrderLabel,
        val symbol: String,
    ) : MmsMessage

    data class PriceDeviationTooLarge(
        val order: OrderLabel,
        val current: Double,
        val target: Double,
        val tolerance: Double,
    ) : MmsMessage

    data class WaitingForStart(
        val time: String,
        val timezone: String,
    ) : MmsMessage

    data class WaitingForSignal(
        val long: Boolean,
        val zoneStart: Double,
        val zoneEnd: Double,
    ) : MmsMessage

    data class BarFeedInterrupted(val reason: String) : MmsMessage

    data class SignalStage(
        val long: Boolean,
        val stage: Int,
        val time: String,
    ) : MmsMessage {
        /**
         * Building a SignalStage with a stage outside 1..2, such as 0 or 3, throws
         * IllegalArgumentException, so no instance with another stage can exist.
         */
        init {
            require(stage in 1..2) { "stage must be 1 or 2, was $stage" }
        }
    }

    /**
     * longSymbol is nullable, so consumers must handle a received signal that has no long symbol.
     */
    data class SignalReceived(
        val direction: String,
        val shortSymbol: String,
        val longSymbol: String?,
    ) : MmsMessage

    data class PlacingLegOrder(
        val order: OrderLabel,
        val symbol: String,
    ) : MmsMessage
    data class OrderProcessing(val order: OrderLabel) : MmsMessage
    data class OrderActiveAwaitingFill(val order: OrderLabel) : MmsMessage
    data class OrderFilled(
        val order: OrderLabel,
        val fillPrice: String,
    ) : MmsMessage
    data class OrderPartiallyFilled(
        val order: OrderLabel,
        val fillPrice: String,
    ) : MmsMessage
    data class OrderAborted(val order: OrderLabel) : MmsMessage
    /**
     * adjustTpSl defaults to false, so callers that omit it get the variant without the adjustment
     * flag set.
     */
    data class LegTransmittedManualConfirm(
        val order: OrderLabel,
        val adjustTpSl: Boolean = false,
    ) : MmsMessage
    data class NoOrderState(val order: OrderLabel) : MmsMessage

    data object AdjustingTpSlToFillPrice : MmsMessage
    data object FillPriceUnavailable : MmsMessage
    data object TradeTransmitted : MmsMessage

    data object CancelledByUser : MmsMessage
}
