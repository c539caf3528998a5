/*
 * Maps each SmartEntryViewState from the source flow to its maxDeviationShortCall, and every
 * collect call starts a new collection of the source through MaxDeviationShortCallFlowCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MaxDeviationShortCallFlow(private val source: Flow<SmartEntryViewState>) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        source.collect(
            MaxDeviationShortCallFlowCollector(collector)
        )
    }

}
