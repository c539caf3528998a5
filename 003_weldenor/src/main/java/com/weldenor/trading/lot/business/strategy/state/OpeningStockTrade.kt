/*
 * Holds one planned stock purchase with its amounts; a new trade starts as PLANNED with no info.
 */
package com.weldenor.trading.lot.business.strategy.state

data class OpeningStockTrade(
    val ticker: String,
    val shares: Int,
    val price: Double,
    val marketValue: Double,
    val netFlow: Double,
    val status: OpeningStockTradeStatus = OpeningStockTradeStatus.PLANNED,
    val info: OpeningStockTradeInfo? = null
)
