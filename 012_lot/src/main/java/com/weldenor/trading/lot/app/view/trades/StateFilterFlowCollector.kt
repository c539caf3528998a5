/*
 * Passes the stateFilter string of each incoming pane state downstream, unchanged and without
 * skipping repeats.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class StateFilterFlowCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<TradesPaneState> {

    override suspend fun emit(value: TradesPaneState) {
        collector.emit(value.filter.stateFilter)
    }

}
