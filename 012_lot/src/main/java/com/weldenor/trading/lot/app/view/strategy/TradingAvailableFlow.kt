/*
 * Cold Boolean flow over the state flow; each collect re-collects the source through
 * TradingAvailableCollector, one value per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TradingAvailableFlow(private val source: Flow<FourtyFiveDTEState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TradingAvailableCollector(collector))
    }
}
