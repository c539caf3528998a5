/*
 * Receives MMSViewState values and passes only their taskRunning flag onward.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TaskRunningFlowCollector constructor(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<MMSViewState> {

    override suspend fun emit(value: MMSViewState) {
        // One boolean per state, repeats included, emitted in order.
        downstream.emit(value.taskRunning)
    }
}
