/*
 * Wraps a market-session lookup for one stock as a callable object that asks the desk's price
 * service each time it is invoked.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.MarketSession
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.Desk

private class CheckCloseSessionMarketSession(
    private val desk: Desk,
    private val stock: Stock
) {
    suspend operator fun invoke(): MarketSession? = desk.prices.getMarketSession(stock)
}
