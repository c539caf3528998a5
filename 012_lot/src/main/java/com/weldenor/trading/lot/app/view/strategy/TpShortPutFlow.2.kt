/*
 * A cold flow that does nothing until collected, then maps each VannaViewState to its nullable
 * tpShortPut through TpShortPutMapCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TpShortPutFlow(
    private val thisUnsafeTransformInlined: Flow<VannaViewState>
) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        thisUnsafeTransformInlined.collect(TpShortPutMapCollector(collector))
    }
}
