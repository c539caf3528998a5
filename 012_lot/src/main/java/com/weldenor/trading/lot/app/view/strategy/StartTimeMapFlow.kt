/*
 * Turns a VannaViewState flow into a flow of start times by collecting upstream through a
 * StartTimeMapFlowCollector wrapper.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

class StartTimeMapFlow(
    private val upstream: Flow<VannaViewState>
): Flow<LocalTime> {

    override suspend fun collect(collector: FlowCollector<LocalTime>) {
        upstream.collect(StartTimeMapFlowCollector(collector))
    }
}
