/*
 * Projects each upstream view state to its trades-parts list, emitting one list per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TradesPartsMapFlow(
    private val flow: Flow<OpeningStockViewState>,
) : Flow<List<TradesPart>> {

    override suspend fun collect(collector: FlowCollector<List<TradesPart>>) {
        // Each emit suspends until downstream handles the list, so a slow collector holds back
        // upstream.
        flow.collect { data ->
            collector.emit(data.tradesParts)
        }
    }

}
