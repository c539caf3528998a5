/*
 * Sorts trade rows by name ignoring case, so "abc" comes before "ABD".
 */
package com.weldenor.trading.lot.app.view.trades

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class TradeNameComparator : Comparator<TradeRow> {
    override fun compare(a: TradeRow, b: TradeRow): Int =
        compareValues(a.db.name.lowercase(), b.db.name.lowercase())
}
