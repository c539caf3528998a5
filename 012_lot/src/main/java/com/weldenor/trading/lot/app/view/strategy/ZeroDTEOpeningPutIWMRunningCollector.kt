/*
 * Forwards each state's running flag to the wrapped collector; values that are not
 * ZeroDTEOpeningPutIWMState throw ClassCastException.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPutIWMRunningCollector<T>(private val fn: FlowCollector<Boolean>) : FlowCollector<T> {
	override suspend fun emit(value: T) {
		value as ZeroDTEOpeningPutIWMState
		return this.fn.emit(value.running)
	}
}
