/*
 * Exposes the source state flow as a Boolean flow telling, for each state, whether it carries any
 * alarms.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AlarmsFlow(private val source: Flow<SpxIronCondorState>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects source anew through a fresh wrapper, so nothing runs until
        // collected.
        source.collect(AlarmsFlowCollector(collector))
    }
}
