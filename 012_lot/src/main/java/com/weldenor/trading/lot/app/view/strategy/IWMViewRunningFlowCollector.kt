/*
 * Forwards each received state's taskRunning flag as is, and each emit suspends until the
 * downstream collector returns.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class IWMViewRunningFlowCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A value of any other type, or null, makes this cast throw.
        val state = value as IWMState
        downstream.emit(state.taskRunning)
    }
}
