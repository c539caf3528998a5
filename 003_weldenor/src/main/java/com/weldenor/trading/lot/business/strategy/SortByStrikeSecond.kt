/*
 * Same ascending-strike ordering as SortByStrikeFirst, with equal strikes comparing as 0.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option

/** Sortiert Optionen nach zunehmendem Strike. */
internal class SortByStrikeSecond : Comparator<Option> {
    override fun compare(a: Option, b: Option) = compareValues(a.strike, b.strike)
}
