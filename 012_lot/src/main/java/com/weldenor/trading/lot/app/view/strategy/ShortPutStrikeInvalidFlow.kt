/*
 * Boolean flow that is true when the short put strike is invalid; each collect starts a fresh
 * collection of the source.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShortPutStrikeInvalidFlow(
	private val source: Flow<SmartEntryOptionsViewState>,
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		source.collect(ShortPutStrikeInvalidCollector(collector))
	}
}
