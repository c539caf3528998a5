/*
 * Sorts candles so that later start values come first.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Candle

internal class CandleStartDescendingComparator : Comparator<Candle> {
    override fun compare(a: Candle, b: Candle): Int {
        // Swapping the arguments reverses the natural ascending order.
        return compareValues(b.start, a.start)
    }
}
