/*
 * Orders options by strike from highest to lowest by passing the strikes to compareValues in
 * swapped order.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Option

class StrikeDescendingComparator : Comparator<Option> {
    override fun compare(a: Option, b: Option): Int {
        return compareValues(b.strike, a.strike)
    }
}
