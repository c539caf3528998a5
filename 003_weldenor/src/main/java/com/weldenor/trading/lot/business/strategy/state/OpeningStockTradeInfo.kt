/*
 * Attaches one detail to a trade, each case carrying the text or ticker it reports.
 */
package com.weldenor.trading.lot.business.strategy.state

sealed interface OpeningStockTradeInfo {
    data class MarketValue(val marketValue: String) : OpeningStockTradeInfo
    data class NoPriceAvailable(val ticker: String) : OpeningStockTradeInfo
    data class TargetMarketValueTooSmall(val price: String) : OpeningStockTradeInfo
    /**
     * The broker's reason is nullable.
     */
    data class EntryRejected(val brokerReason: String?) : OpeningStockTradeInfo
    data class TradePlaced(val tradeName: String) : OpeningStockTradeInfo
    data class Error(val reason: String?) : OpeningStockTradeInfo
}
