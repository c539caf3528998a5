package com.weldenor.trading.lot.business.strategy.state

/**
 * OpeningStockPurchase-specific alerts.
 */
sealed interface OpeningStockAlert : StrategyAlert {
    /**
     * The entry stock order for [ticker] was rejected.
     */
    data class EntryRejected(
        val ticker: String,
        val brokerReason: String?,
    ) : OpeningStockAlert
}
