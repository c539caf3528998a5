package com.weldenor.trading.common.contract

/**
 * Only reads held positions; orders are placed through IOrderManager.
 */
interface IPortfolioManager {
    /**
     * Get positions of [accountId] for all supported contracts.
     */
    suspend fun getPositions(accountId: String? = null): List<Position>
}
