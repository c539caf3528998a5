/*
 * Emits the startTime of each upstream value to the wrapped collector, one emission per value; a
 * value that is not an MMSViewState makes the cast throw.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

class StartTimeFlowCollector<T>(
    private val downstream: FlowCollector<LocalTime>
): FlowCollector<T> {

    override suspend fun emit(value: T) {
        val mmsViewState = value as MMSViewState
        downstream.emit(mmsViewState.startTime)
    }
}
