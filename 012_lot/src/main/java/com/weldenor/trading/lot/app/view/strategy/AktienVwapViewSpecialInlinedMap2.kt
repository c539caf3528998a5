/*
 * Exposes only the running flag of each emitted AktienVwapState, giving one Boolean per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Special inlined version of [Flow.map] operator.
 * @see map
 */
internal class AktienVwapViewSpecialInlinedMap2(
	private val flow: Flow<AktienVwapState>
): Flow<Boolean> {
	/**
	 * Every collect starts a fresh upstream collection through the mapping collector.
	 */
	override suspend fun collect(collector: FlowCollector<Boolean>) =
		flow.collect(AktienVwapViewSpecialInlinedMap22<AktienVwapState>(collector))
}
