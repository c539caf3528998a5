/*
 * Reduces each entry state to whether a stock is set, one flag per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StockPresentFlow(
    private val source: Flow<SmartEntryEquitiesState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A null stock yields false.
        source.collect { state ->
            collector.emit(state.stock != null)
        }
    }
}
