/*
 * Projects a flow of UI states onto their quantities.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QuantityFlow(private val upstream: Flow<PreEarningsController.UiState>) : Flow<Int> {
    /**
     * Each collect wraps the given collector in a new QuantityCollector and collects upstream.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect(QuantityCollector(collector))
}
