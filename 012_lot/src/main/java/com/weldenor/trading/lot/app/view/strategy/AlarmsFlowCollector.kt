/*
 * Forwards exactly one Boolean downstream for every state it receives.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AlarmsFlowCollector(private val downstream: FlowCollector<Boolean>): FlowCollector<SpxIronCondorState> {
    /**
     * Null stats or null alarms count as false, the same as an empty alarms collection.
     */
    override suspend fun emit(value: SpxIronCondorState) = downstream.emit(value.stats?.alarms?.isNotEmpty() ?: false)
}
