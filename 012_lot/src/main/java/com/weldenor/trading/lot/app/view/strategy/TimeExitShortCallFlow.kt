/*
 * Produces a Duration flow of each source SmartEntryViewState's timeExitShortCall, and every
 * collect call starts a new collection of the source through TimeExitShortCallFlowCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TimeExitShortCallFlow(private val source: Flow<SmartEntryViewState>) : Flow<Duration> {
    override suspend fun collect(collector: FlowCollector<Duration>) = source.collect(
        TimeExitShortCallFlowCollector(collector)
    )

}
