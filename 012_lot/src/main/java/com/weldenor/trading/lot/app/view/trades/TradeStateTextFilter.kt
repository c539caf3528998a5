package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.TradeState
import java.util.function.Predicate

/** Matches a [TradeState] whose localized status name contains [text], ignoring case; a null [text] matches all. */
private class TradeStateTextFilter(private val text: String?) : Predicate<TradeState> {
    /**
     * Compares against the translated status text, so matches follow the current locale rather
     * than the enum name.
     */
    override fun test(v: TradeState): Boolean =
        text == null || tradesString(statusDisplayKey(v)).lowercase().contains(text.lowercase())
}
