package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * Special inlined version of [Flow.map] operator.
 * @see map
 */
internal class AktienVwapViewSpecialInlinedMap22<T>(
	private val unsafeFlow: FlowCollector<Boolean>
): FlowCollector<T> {
	/**
	 * T is erased, so any value that is not an AktienVwapState fails here with ClassCastException;
	 * only the running flag reaches downstream.
	 */
	override suspend fun emit(value: T) = unsafeFlow.emit(
		(value as AktienVwapState).running
	)
}
