/*
 * Exposes the quantity field of a state stream as a nullable Int stream, mapped through
 * ZeroDTEOpeningPutIWMQuantityCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPutIWMQuantityFlow(private val thisUnsafeTransform: Flow<ZeroDTEOpeningPutIWMState>) : Flow<Int?> {
	override suspend fun collect(collector: FlowCollector<Int?>) {
		this.thisUnsafeTransform.collect(ZeroDTEOpeningPutIWMQuantityCollector(collector))
	}
}
