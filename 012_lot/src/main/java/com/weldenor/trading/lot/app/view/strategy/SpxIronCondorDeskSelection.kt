/*
 * Reads the saved iron condor defaults and returns only their account id, or null when the store
 * returns no defaults.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.SpxIronCondorDefaultsStore

internal class SpxIronCondorDeskSelection {
    suspend fun load(): String? {
        val defaults = SpxIronCondorDefaultsStore.load()
        return defaults?.accountId
    }
}
