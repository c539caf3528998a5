package com.weldenor.trading.common.bignum

/** Closed range `start..endInclusive` of [XBigNum] values, built by [XBigNum.rangeTo]. */
data class XClosedBigNumRange(
    override val start: XBigNum,
    override val endInclusive: XBigNum,
) : ClosedRange<XBigNum>
