/*
 * Orders options by ascending strike, delegating to compareValues on the two strike values.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option

class OptionStrikeComparator<T> : Comparator<Option> {
    override fun compare(a: Option, b: Option) = compareValues(a.strike, b.strike)
}
