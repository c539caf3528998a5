/*
 * Forwards each state's running value downstream unchanged, one emission per received state,
 * suspending until downstream accepts it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class RunningFlowCollector(private val downstream: FlowCollector<Boolean>): FlowCollector<SpxIronCondorState> {
    override suspend fun emit(value: SpxIronCondorState) = downstream.emit(value.running)
}
