package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Underlying

/** Leg auf den Basiswert selbst. */
data class OsUnderlyingLeg(
    val underlying: Underlying,
    override val size: XBigNum,
    override val price: XBigNum? = null,
) : OsLeg()
