/*
 * Turns a flow of view states into a Boolean flow by collecting the source through a
 * DescriptionErrorMapper wrapped around the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DescriptionErrorFlow(
    private val source: Flow<OpeningStockViewState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(DescriptionErrorMapper(collector))
    }
}
