/*
 * Forwards the allStates list of each pane state's filter to a wrapped collector of trade-state
 * lists.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.entity.TradeState
import kotlinx.coroutines.flow.FlowCollector

class AllStatesCollector constructor(
    private val collector: FlowCollector<List<TradeState>>
) : FlowCollector<TradesPaneState> {
    override suspend fun emit(value: TradesPaneState) {
        // This emits once for every upstream value, so an unchanged list is sent again.
        collector.emit(value.filter.allStates)
    }
}
