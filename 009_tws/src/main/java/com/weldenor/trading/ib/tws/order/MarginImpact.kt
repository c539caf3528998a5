/*
 * Holds the margin and equity changes and resulting values for an order, and derives whether
 * margin suffices.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.bignum.XBigNum

data class MarginImpact(
    val initMarginChange: XBigNum,
    val maintMarginChange: XBigNum,
    val equityWithLoanChange: XBigNum,
    val initMarginAfter: XBigNum,
    val equityWithLoanAfter: XBigNum,
) {
    /**
     * Equal values count as sufficient, e.g. equity after 100 against initial margin after 100
     * gives true.
     */
    val marginSufficient: Boolean get() = equityWithLoanAfter >= initMarginAfter
}
