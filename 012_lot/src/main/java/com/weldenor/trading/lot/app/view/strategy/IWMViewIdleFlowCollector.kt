/*
 * Emits the negation of each received state's taskRunning flag to the downstream collector, one
 * Boolean per value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class IWMViewIdleFlowCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Any value that is not an IWMState, null included, makes this cast throw before anything
        // is emitted.
        val state = value as IWMState
        downstream.emit(!state.taskRunning)
    }
}
