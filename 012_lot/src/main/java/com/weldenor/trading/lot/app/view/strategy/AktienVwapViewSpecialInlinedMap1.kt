package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Special inlined version of [Flow.map] operator.
 * @see map
 */
internal class AktienVwapViewSpecialInlinedMap1(
	private val flow: Flow<Boolean>
): Flow<Boolean> {
	/**
	 * Each collect wraps the downstream collector anew, so every collection gets its own wrapper.
	 */
	override suspend fun collect(collector: FlowCollector<Boolean>) =
		flow.collect(AktienVwapViewSpecialInlinedMap12(collector))
}
