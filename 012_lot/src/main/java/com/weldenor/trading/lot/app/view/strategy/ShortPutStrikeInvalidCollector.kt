/*
 * Inverts each view state's shortPutStrikeValid flag before forwarding it, so downstream gets true
 * when the strike is invalid.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ShortPutStrikeInvalidCollector(
	private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SmartEntryOptionsViewState> {
	override suspend fun emit(value: SmartEntryOptionsViewState) {
		downstream.emit(!value.shortPutStrikeValid)
	}
}
