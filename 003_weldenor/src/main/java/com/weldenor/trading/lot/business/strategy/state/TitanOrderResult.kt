/*
 * Pairs an order's symbol and asset key with its current status; account may be null.
 */
package com.weldenor.trading.lot.business.strategy.state

data class TitanOrderResult(
    val symbol: String,
    val assetKey: String,
    val account: String?,
    val status: TitanOrderStatus,
)
