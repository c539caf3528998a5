/*
 * Returns the account id from the stored 45 DTE defaults, or null.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.FourtyFiveDteDefaultsStore

internal class DeskSelectionLoader {
    suspend fun load(): String? = FourtyFiveDteDefaultsStore.load()?.accountId
}
