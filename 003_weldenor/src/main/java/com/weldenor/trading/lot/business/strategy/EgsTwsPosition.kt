package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

/** Offene Position am TWS. */
data class EgsTwsPosition(
    val symbol: String,
    val assetKey: String,
    val size: XBigNum,
)
