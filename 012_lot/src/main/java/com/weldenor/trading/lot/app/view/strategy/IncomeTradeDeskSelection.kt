package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.IncomeTradeDefaultsStore

/**
 * Restore the previously-selected desk from the stored defaults.
 *
 * Returns null when there are no stored defaults.
 */
internal class IncomeTradeDeskSelection {

    fun select(): String? {
        // Reloads the store on every call; no stored defaults means no desk is restored.
        val store = IncomeTradeDefaultsStore.load() ?: return null
        return store.accountId
    }
}
