/*
 * Turns each TradesPaneState from the wrapped flow into a "selected/all" count string by handing
 * every emission to SelectedStatesCountFlowCollector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedStatesCountFlow(private val flow: Flow<TradesPaneState>) : Flow<String> {

    /**
     * Each call collects the wrapped flow again, so every collector gets its own upstream
     * collection.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(SelectedStatesCountFlowCollector(collector))
    }

}
