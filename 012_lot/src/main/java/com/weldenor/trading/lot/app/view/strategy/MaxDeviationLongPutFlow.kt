/*
 * Exposes the maxDeviationLongPut field of a view-state flow as a flow of nullable doubles.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MaxDeviationLongPutFlow(
    private val source: Flow<MMSViewState>,
) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        // Each view state emits one value, and equal consecutive values are not filtered out.
        source.collect(MaxDeviationLongPutCollector(collector))
    }
}
