package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.FourDteDefaultsStore

/**
 * Loads the desk selection from the stored defaults.
 */
internal suspend fun deskSelection(): String? {
    // Returns null both when nothing is stored and when no account was saved.
    return FourDteDefaultsStore.load()?.accountId
}
