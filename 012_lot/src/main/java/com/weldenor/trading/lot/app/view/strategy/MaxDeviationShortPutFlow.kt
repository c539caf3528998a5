/*
 * A cold flow that does nothing until collected, then passes each VannaViewState's
 * maxDeviationShortPut downstream through MaxDeviationShortPutMapCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MaxDeviationShortPutFlow(
    private val thisUnsafeTransformInlined: Flow<VannaViewState>
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        thisUnsafeTransformInlined.collect(MaxDeviationShortPutMapCollector(collector))
    }
}
