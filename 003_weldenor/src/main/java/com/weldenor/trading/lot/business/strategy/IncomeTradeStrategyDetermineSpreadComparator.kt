/*
 * Orders options by ascending strike only, so options with equal strikes compare as equal.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option

internal class IncomeTradeStrategyDetermineSpreadComparator : Comparator<Option> {

    override fun compare(a: Option, b: Option): Int = compareValues(a.strike, b.strike)
}
