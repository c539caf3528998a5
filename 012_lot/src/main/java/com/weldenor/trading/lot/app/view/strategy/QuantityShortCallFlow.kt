/*
 * Turns the source flow of SmartEntryViewState into a flow of quantityShortCall values, one per
 * source emission, via QuantityShortCallFlowCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QuantityShortCallFlow(private val source: Flow<SmartEntryViewState>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(
            QuantityShortCallFlowCollector(collector)
        )
    }

}
