/*
 * Maps each MMSViewState from the source flow to its quantity, one value per state, in order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MmsQuantityFlow(
    private val source: Flow<MMSViewState>,
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        source.collect { mmsViewState ->
            collector.emit(mmsViewState.quantity)
        }
    }
}
