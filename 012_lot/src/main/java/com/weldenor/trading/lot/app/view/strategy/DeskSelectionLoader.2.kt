/*
 * Returns the accountId of the saved defaults, or null when none load.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.OpeningPutIWMDefaultsStore

internal class DeskSelectionLoader {
    suspend operator fun invoke(): String? = OpeningPutIWMDefaultsStore.load()?.accountId
}
