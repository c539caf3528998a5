/*
 * Matches a strategy whose name contains text, ignoring case by lowercasing both sides; a null
 * text matches every strategy.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.StrategyDB
import java.util.function.Predicate

private class StrategyNameFilter(private val text: String?) : Predicate<StrategyDB> {
    override fun test(v: StrategyDB): Boolean {
        return text == null || v.name.lowercase().contains(text.lowercase())
    }
}
