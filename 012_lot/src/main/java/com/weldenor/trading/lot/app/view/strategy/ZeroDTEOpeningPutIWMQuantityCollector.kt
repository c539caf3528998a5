/*
 * Forwards the quantity of each incoming state, null included, to the wrapped collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPutIWMQuantityCollector<T>(private val fn: FlowCollector<Int?>) : FlowCollector<T> {
	override suspend fun emit(value: T) {
		// Smart-casts value; a non-state value throws ClassCastException here.
		value as ZeroDTEOpeningPutIWMState
		return this.fn.emit(value.quantity)
	}
}
