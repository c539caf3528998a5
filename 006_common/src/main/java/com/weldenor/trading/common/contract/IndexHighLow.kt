package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum

/** Hoch und Tief eines Index. */
data class IndexHighLow(
    val high: XBigNum,
    val low: XBigNum
)
