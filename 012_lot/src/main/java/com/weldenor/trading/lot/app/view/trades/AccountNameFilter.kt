package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.AccountDB
import java.util.function.Predicate

/** Matches an account whose name contains [text], ignoring case; a null [text] matches all. */
private class AccountNameFilter(private val text: String?) : Predicate<AccountDB> {
    /**
     * Both sides are lowercased, so "ACC" matches "main acc"; an empty text matches every account.
     */
    override fun test(v: AccountDB): Boolean =
        text == null || v.name.lowercase().contains(text.lowercase())
}
