/*
 * Forwards each view state's spxAllowed flag unchanged to the downstream collector, one emission
 * per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SpxAllowedCollector(
	private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SmartEntryOptionsViewState> {
	override suspend fun emit(value: SmartEntryOptionsViewState) {
		downstream.emit(value.spxAllowed)
	}
}
