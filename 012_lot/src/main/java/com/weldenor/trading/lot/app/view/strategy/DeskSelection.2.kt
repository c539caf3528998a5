package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.MmsDefaultsStore

/**
 * Returns the accountId from the params stored in MmsDefaultsStore, or null when no
 * defaults are stored.
 */
internal suspend fun loadDeskSelectionAccountId(): String? =
    MmsDefaultsStore.load()?.accountId
