/*
 * Turns a stream of MMSViewState into a stream of start times: each collection collects the source
 * and passes every state's startTime downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

class StartTimeFlow(
    private val source: Flow<MMSViewState>
): Flow<LocalTime> {

    override suspend fun collect(collector: FlowCollector<LocalTime>) {
        source.collect(StartTimeFlowCollector(collector))
    }
}
