/*
 * Sorts trade rows by start ascending, with a null start sorting first.
 */
package com.weldenor.trading.lot.app.view.trades

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class TradeStartComparator : Comparator<TradeRow> {
    override fun compare(a: TradeRow, b: TradeRow): Int = compareValues(a.start, b.start)
}
