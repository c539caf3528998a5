/*
 * Forwards each state's taskRunning flag to the wrapped collector; non-state values make the cast
 * throw ClassCastException.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPutIWMTaskRunningCollector<T>(private val fn: FlowCollector<Boolean>) : FlowCollector<T> {
	override suspend fun emit(value: T) {
		value as ZeroDTEOpeningPutIWMState
		return this.fn.emit(value.taskRunning)
	}
}
