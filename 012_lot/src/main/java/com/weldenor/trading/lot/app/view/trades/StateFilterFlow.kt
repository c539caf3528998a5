/*
 * Exposes the stateFilter text of each TradesPaneState as a flow of strings, mapping every
 * emission through StateFilterFlowCollector.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StateFilterFlow(private val flow: Flow<TradesPaneState>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(StateFilterFlowCollector(collector))
    }

}
