/*
 * Forwards the filter's selectedStates list of each incoming pane state downstream, one emission
 * per state.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.TradeState
import kotlinx.coroutines.flow.FlowCollector

class SelectedStatesFlowCollector(
    private val collector: FlowCollector<List<TradeState>>
): FlowCollector<TradesPaneState> {

    override suspend fun emit(value: TradesPaneState) {
        // Suspends until the downstream collector has handled the list, so the upstream waits on
        // it.
        collector.emit(value.filter.selectedStates)
    }

}
