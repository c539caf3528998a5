/*
 * Orders strategies by name; compareValues puts a null name before all others.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.StrategyDB

internal class StrategyNameComparator : Comparator<StrategyDB> {
    override fun compare(a: StrategyDB, b: StrategyDB): Int = compareValues(a.name, b.name)
}
