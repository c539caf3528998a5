/*
 * Lists every message an opening-stock strategy run can report, from start through waiting, market
 * checks, planning and order placement to finish, cancel or error. Because the interface is
 * sealed, a `when` over it must cover each variant.
 */
package com.weldenor.trading.lot.business.strategy.state

sealed interface OpeningStockMessage : StrategyMessage {
    data object Starting : OpeningStockMessage
    data object NoUwToken : OpeningStockMessage
    data object InvalidTradingDay : OpeningStockMessage
    data class WaitingUntil(val time: String) : OpeningStockMessage
    data class TradeTimePassed(val time: String) : OpeningStockMessage
    data object LoadingMarketData : OpeningStockMessage
    data class MarketTideDetermined(val tide: String) : OpeningStockMessage
    data object MarketTideNotPositive : OpeningStockMessage
    data object NoValidPicks : OpeningStockMessage
    data class BuildingPlan(val targetMarketValue: String) : OpeningStockMessage
    data object NoPlaceableTrades : OpeningStockMessage
    data class PlacingOrders(val count: Int) : OpeningStockMessage
    data class Finished(val placed: Int) : OpeningStockMessage
    data object CancelledByUser : OpeningStockMessage
    /**
     * The reason may be null, so display code needs a fallback text.
     */
    data class ExecutionError(val reason: String?) : OpeningStockMessage
}
