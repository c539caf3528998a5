package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

/** Offene Order am TWS. */
data class EgsTwsOrder(
    val orderId: String,
    val symbol: String,
    val assetKey: String,
    val size: XBigNum,
    val type: EgsOrderType? = null,
    val limitPrice: XBigNum? = null,
)
