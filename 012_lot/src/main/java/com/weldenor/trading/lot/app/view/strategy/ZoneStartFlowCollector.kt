/*
 * Forwards each value's zoneStart downstream, null included; any value that is not an MMSViewState
 * makes the cast throw.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZoneStartFlowCollector<T>(
    private val downstream: FlowCollector<Double?>
): FlowCollector<T> {

    override suspend fun emit(value: T) {
        val mmsViewState = value as MMSViewState
        downstream.emit(mmsViewState.zoneStart)
    }
}
