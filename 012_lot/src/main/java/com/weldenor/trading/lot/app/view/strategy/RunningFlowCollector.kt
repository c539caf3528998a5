/*
 * Forwards each state's running flag unchanged; repeated equal values are not filtered out.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class RunningFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<EgsState> {
    override suspend fun emit(value: EgsState) {
        downstream.emit(value.running)
    }
}
