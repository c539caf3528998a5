/*
 * Projects the view state flow onto its nullable piShortThreshold3 field, and each collect call
 * starts a separate upstream collection through PiShortThreshold3Collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PiShortThreshold3Flow(
    private val upstream: Flow<MMSViewState>
) : Flow<Double?> {

    override suspend fun collect(collector: FlowCollector<Double?>) {
        upstream.collect(
            PiShortThreshold3Collector(
                collector
            )
        )
    }
}
