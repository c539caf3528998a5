/*
 * Feeds the view's spxAllowed flag into UnderlyingItemsCollector for the underlying items; sync
 * suspends until the state flow ends.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SmartEntryUnderlying

import javafx.collections.ObservableList

import kotlinx.coroutines.flow.distinctUntilChanged

class UnderlyingItemsSync(
	private val view: SmartEntryOptionsView,
	private val underlyingItems: ObservableList<SmartEntryUnderlying>,
) {
	suspend fun sync() {
		SpxAllowedFlow(view.state)
			.distinctUntilChanged()
			.collect(UnderlyingItemsCollector(underlyingItems))
	}
}
