/*
 * Receives upstream values, casts each one to VannaViewState, and forwards its endTime downstream;
 * any other type throws ClassCastException.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

class EndTimeMapFlowCollector<T>(
    private val downstream: FlowCollector<LocalTime>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        (value as VannaViewState).let {
            downstream.emit(it.endTime)
        }
    }
}
