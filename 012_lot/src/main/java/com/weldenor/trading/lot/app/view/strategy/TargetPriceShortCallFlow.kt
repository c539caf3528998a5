/*
 * Yields each source SmartEntryViewState's targetPriceShortCall as a Double, and each collect call
 * starts a new collection of the source through TargetPriceShortCallFlowCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TargetPriceShortCallFlow(private val source: Flow<SmartEntryViewState>) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) = source.collect(
        TargetPriceShortCallFlowCollector(collector)
    )

}
