/*
 * Turns a flow of MMSViewState into a cold flow of end times, with EndTimeCollector doing the
 * mapping.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

internal class EndTimeFlow(private val source: Flow<MMSViewState>) : Flow<LocalTime> {
    override suspend fun collect(collector: FlowCollector<LocalTime>) {
        val endTimeCollector: EndTimeCollector<MMSViewState> = EndTimeCollector(collector)
        // Each collect call collects the source again through a fresh EndTimeCollector.
        source.collect(endTimeCollector)
    }
}
