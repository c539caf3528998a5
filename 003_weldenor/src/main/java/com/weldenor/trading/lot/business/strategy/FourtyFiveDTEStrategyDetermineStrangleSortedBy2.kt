package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option

/**
 * Orders two options by ascending strike using compareValues; no other field breaks ties.
 */
private class FourtyFiveDTEStrategyDetermineStrangleSortedBy2<T> : Comparator<Option> {
    override fun compare(
        a: Option,
        b: Option,
    ): Int = compareValues(a.strike, b.strike)
}
