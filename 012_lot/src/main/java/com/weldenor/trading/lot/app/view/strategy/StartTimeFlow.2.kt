/*
 * Wraps a flow of MMSViewState as a flow of start times, using StartTimeCollector to pull out each
 * state's startTime.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

internal class StartTimeFlow(private val source: Flow<MMSViewState>) : Flow<LocalTime> {
    override suspend fun collect(collector: FlowCollector<LocalTime>) {
        val startTimeCollector: StartTimeCollector<MMSViewState> = StartTimeCollector(collector)
        // Each collect call collects the source afresh through a new StartTimeCollector.
        source.collect(startTimeCollector)
    }
}
