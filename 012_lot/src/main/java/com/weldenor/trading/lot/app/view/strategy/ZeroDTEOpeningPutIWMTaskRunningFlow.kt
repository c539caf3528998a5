/*
 * Exposes the taskRunning flag of a state stream as a Boolean stream; each collect call collects
 * the source again through a fresh ZeroDTEOpeningPutIWMTaskRunningCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPutIWMTaskRunningFlow(private val thisUnsafeTransform: Flow<ZeroDTEOpeningPutIWMState>) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		this.thisUnsafeTransform.collect(ZeroDTEOpeningPutIWMTaskRunningCollector(collector))
	}
}
