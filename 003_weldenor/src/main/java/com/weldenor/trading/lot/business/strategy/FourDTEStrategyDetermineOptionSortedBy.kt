/*
 * Orders options by strike via compareValues, which sorts a null strike before any non-null one.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option

internal class FourDTEStrategyDetermineOptionSortedBy<T> : Comparator<Option> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Option, b: Option): Int = compareValues(a.strike as Comparable<*>?, b.strike as Comparable<*>?)
}
