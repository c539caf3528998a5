/*
 * Maps each pane state from the source flow to its filter, one value per state, repeats included.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilterFlow(
    private val flow: Flow<TradesPaneState>
) : Flow<FilterState> {
    override suspend fun collect(collector: FlowCollector<FilterState>) {
        flow.collect(FilterCollector(collector))
    }
}
