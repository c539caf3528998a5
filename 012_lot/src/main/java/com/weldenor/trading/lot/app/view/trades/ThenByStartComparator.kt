/*
 * Sorts trade rows by the given comparator first and breaks its ties by start, where compareValues
 * puts a null start first.
 */
package com.weldenor.trading.lot.app.view.trades

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ThenByStartComparator(
    private val previous: Comparator<TradeRow>,
) : Comparator<TradeRow> {
    override fun compare(a: TradeRow, b: TradeRow): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else compareValues(a.start, b.start)
    }
}
