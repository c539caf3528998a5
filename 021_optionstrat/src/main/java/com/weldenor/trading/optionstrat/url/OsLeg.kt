/*
 * Common base of parsed legs, with a size and an optional price.
 */
package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.bignum.XBigNum

sealed class OsLeg {
    abstract val size: XBigNum
    abstract val price: XBigNum?
}
