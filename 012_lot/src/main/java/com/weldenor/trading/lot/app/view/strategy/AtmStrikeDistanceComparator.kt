/*
 * Orders strikes by absolute distance from price, nearest first; strikes equally far above and
 * below compare as equal.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum

private class AtmStrikeDistanceComparator(
    private val price: XBigNum,
) : Comparator<XBigNum> {
    override fun compare(a: XBigNum, b: XBigNum): Int {
        val da = (a - price).abs()
        val db = (b - price).abs()
        // With price 100, strikes 95 and 103 give distances 5 and 3, so 103 sorts before 95.
        return compareValues(da, db)   // nutzt compareTo()
    }
}
