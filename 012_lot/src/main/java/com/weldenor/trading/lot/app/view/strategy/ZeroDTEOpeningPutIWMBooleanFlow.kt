/*
 * Turns a stream of strategy states into a Boolean stream by handing each state to
 * ZeroDTEOpeningPutIWMMapCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPutIWMBooleanFlow(private val thisUnsafeTransform: Flow<ZeroDTEOpeningPutIWMState>) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		// Each collect call collects the source flow again.
		this.thisUnsafeTransform.collect(ZeroDTEOpeningPutIWMMapCollector(collector))
	}
}
