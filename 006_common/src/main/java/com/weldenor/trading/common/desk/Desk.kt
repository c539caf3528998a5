package com.weldenor.trading.common.desk

import com.weldenor.trading.common.contract.IContractCatalog
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.IPortfolioManager
import com.weldenor.trading.common.contract.IPriceManager

/**
 * Only the market (and so prices) is non-null; catalog, orders and portfolio may be absent, so callers must handle
 * null before trading or reading positions.
 */
data class Desk (public val ref: AccountKey, public val accountNumber: String?, public val market: Market, public val catalog: IContractCatalog?, public val orders: IOrderManager?, public val portfolio: IPortfolioManager?, public val healthy: Boolean) {
    /** The prices of the desk's market. */
    val prices: IPriceManager get() = market.prices
}
