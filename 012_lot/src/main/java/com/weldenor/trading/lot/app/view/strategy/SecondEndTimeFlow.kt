/*
 * Maps a flow of MMSViewState to end times through SecondEndTimeCollector, so it yields the same
 * values as EndTimeFlow.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

internal class SecondEndTimeFlow(private val source: Flow<MMSViewState>) : Flow<LocalTime> {
    override suspend fun collect(collector: FlowCollector<LocalTime>) {
        val secondEndTimeCollector: SecondEndTimeCollector<MMSViewState> =
            SecondEndTimeCollector(collector)
        // Each collect call subscribes to the source anew, so nothing is shared between
        // collectors.
        source.collect(secondEndTimeCollector)
    }
}
