/*
 * Passes the view's entry-price flow into an EntryDescriptionCollector for the given label,
 * skipping consecutive equal values; the call suspends until that flow ends.
 */
package com.weldenor.trading.lot.app.view.strategy

import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun SmartEntryStocksView.collectEntryDescription(description: Label) {
    EntryPriceFlow(state).distinctUntilChanged().collect(EntryDescriptionCollector(description))
}
