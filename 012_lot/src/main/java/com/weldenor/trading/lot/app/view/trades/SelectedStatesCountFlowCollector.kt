/*
 * Formats one pane state as selected count over total count, e.g. 2 of 5 states selected gives
 * "2/5".
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.FlowCollector

class SelectedStatesCountFlowCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<TradesPaneState> {

    override suspend fun emit(value: TradesPaneState) {
        // Emits once for every incoming state, even when the text is the same as the last one.
        collector.emit(
            "${value.filter.selectedStates.size}/${value.filter.allStates.size}"
        )
    }

}
