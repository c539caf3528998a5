/*
 * Orders pairs only by their XBigNum second value through compareValues, ignoring the nullable
 * first element.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum

class PairSecondComparator<T> : Comparator<Pair<T?, XBigNum>> {
    override fun compare(a: Pair<T?, XBigNum>, b : Pair<T?, XBigNum>) = compareValues(a.second, b.second)
}
