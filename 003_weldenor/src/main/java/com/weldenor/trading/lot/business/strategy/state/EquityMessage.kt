/*
 * Defines the closed set of messages the equity strategy reports, each a subtype of the sealed
 * EquityMessage, which is itself a StrategyMessage. Because the interface is sealed, a `when`
 * expression over it is checked for exhaustiveness, so adding a subtype forces every such `when`
 * to handle it. Data classes compare by their fields, while data objects are single instances with
 * a readable toString.
 */
package com.weldenor.trading.lot.business.strategy.state

import com.weldenor.trading.lot.business.strategy.TradeDirection

/**
 * Messages reported by the equity strategy.
 */
sealed interface EquityMessage : StrategyMessage {

    /**
     * Carries the rejected input as a String, so the message reports the text it was given rather
     * than a parsed number.
     */
    data class InvalidStopLoss(val value: String) : EquityMessage
    data class InvalidRisk(val value: String) : EquityMessage
    data class NoConversionRate(val currency: String) : EquityMessage
    /**
     * Carries both the direction and the entry, giving the context for a stop loss on the wrong
     * side.
     */
    data class StopLossWrongSide(val direction: TradeDirection, val entry: String) : EquityMessage
    data object RiskTooSmallForWholeShare : EquityMessage
    data class RiskLimitExceeded(val maxUsd: String) : EquityMessage

    /** Closing the current trade on [symbol]. */
    data class ClosingTrade(val symbol: String) : EquityMessage

    /**
     * The count is a plain Int with no range enforced here.
     */
    data class CancellingOpenOrders(val count: Int) : EquityMessage

    /** No open position; [cancelledOrders] orders were cancelled. */
    data class NoOpenPositionOrdersCancelled(val cancelledOrders: Int) : EquityMessage

    /** The stop was executed while closing; [cancelledOrders] orders were cancelled. */
    data class StopExecutedDuringClose(val cancelledOrders: Int) : EquityMessage

    /** Broker quantity changed; closing with the new quantity. */
    data class PositionChangedClosingNewQuantity(
        val oldQuantity: String,
        val newQuantity: String,
    ) : EquityMessage

    data object PlacingCloseOrder : EquityMessage
    /**
     * The broker reason is nullable, so consumers must handle the case where none was given.
     */
    data class RetryingCloseAsPlainMarket(val brokerReason: String?) : EquityMessage

    data class TradeClosed(val symbol: String, val cancelledOrders: Int) : EquityMessage
    data object CloseTradeFailed : EquityMessage

    data object NothingToClose : EquityMessage
    data class TradeStrategyMissing(val name: String) : EquityMessage

    data class CloseNoInstrument(val tradeName: String) : EquityMessage
    data object CloseOutsideRegularHours : EquityMessage
    data object CloseNoPortfolio : EquityMessage
    data object CloseAlreadyPending : EquityMessage
    data class OrdersNotVisible(val count: Int) : EquityMessage
    data object CancelNotConfirmed : EquityMessage
    /**
     * Both quantities are kept as Strings side by side, so the report shows the expected figure
     * next to the broker's.
     */
    data class PositionMismatch(val expected: String, val broker: String) : EquityMessage
    data object BrokerPositionUnavailable : EquityMessage
    data object CloseOrderNotConfirmed : EquityMessage
    data object PositionNotSynced : EquityMessage
    data object CancelOutcomeAmbiguous : EquityMessage
    data object CloseRetryNotSafe : EquityMessage
    data class PositionResidual(val broker: String) : EquityMessage
    data object CloseAccountUnavailable : EquityMessage
    /**
     * The position on [symbol] is left without protection; [cause] holds the
     * underlying failure, if any.
     */
    data class PositionUnprotected(
        val symbol: String,
        val quantity: String?,
        val side: TradeDirection?,
        val cause: StrategyMessage?,
    ) : EquityMessage
}
