package com.weldenor.trading.common.desk

import com.weldenor.trading.common.contract.IContractCatalog
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.IPortfolioManager
import com.weldenor.trading.common.contract.IPriceManager

/**
 * Only prices is non-null; catalog, orders and portfolio may be absent, so callers must handle
 * null before trading or reading positions.
 */
data class Desk (public val account: AccountRef, public val accountNumber: String?, public val prices: IPriceManager, public val catalog: IContractCatalog?, public val orders: IOrderManager?, public val portfolio: IPortfolioManager?)
