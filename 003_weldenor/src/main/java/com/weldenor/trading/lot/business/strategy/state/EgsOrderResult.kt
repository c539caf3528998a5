/*
 * Holds one order's EGS status with its symbol, asset key and optional account.
 */
package com.weldenor.trading.lot.business.strategy.state

data class EgsOrderResult(
    val symbol: String,
    val assetKey: String,
    val account: String?,
    val status: EgsOrderStatus
)
