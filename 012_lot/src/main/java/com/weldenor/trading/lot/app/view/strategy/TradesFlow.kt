package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the trade rows of each open-trades state.
class TradesFlow(private val source: Flow<OpenTradesState>) : Flow<List<OpenTradeRowState>> {
    /**
     * One list is emitted per upstream state, in order and unfiltered, so equal consecutive lists
     * repeat; collection suspends while the downstream collector is busy.
     */
    override suspend fun collect(collector: FlowCollector<List<OpenTradeRowState>>) =
        source.collect { collector.emit(it.trades) }
}
