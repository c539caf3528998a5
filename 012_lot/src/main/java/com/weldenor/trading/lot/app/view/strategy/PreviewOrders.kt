/*
 * Immutable value holding the order details for a preview; entryPrice is nullable, while stopPrice
 * and currency are always required.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.strategy.TradeDirection

internal data class PreviewOrders(
    val symbol: String,
    val direction: TradeDirection,
    val quantity: XBigNum,
    val entryPrice: String?,
    val stopPrice: String,
    val currency: String,
)
