package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.MarketPrice
import kotlinx.coroutines.flow.Flow

/**
 * Supplies live price feeds for contracts.
 */
fun interface PriceFeedProvider {

    /**
     * The price feed for [contract], or null when nothing streams it.
     */
    fun priceFlow(contract: Contract): Flow<MarketPrice>?
}
