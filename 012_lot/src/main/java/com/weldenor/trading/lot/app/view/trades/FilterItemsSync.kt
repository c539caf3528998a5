package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.collections.ObservableList
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Keeps [allItems] in sync with [allValues], setting the items on the FX thread whenever the list changes.
 */
private suspend fun <T> syncFilterItems(allValues: Flow<List<T>>, allItems: ObservableList<T>) {
    // Repeated equal lists are skipped, so the FX list is replaced only on real changes, keeping
    // selection intact; setAll swaps contents in one change.
    allValues.distinctUntilChanged().collect { values -> fx { allItems.setAll(values) } }
}
