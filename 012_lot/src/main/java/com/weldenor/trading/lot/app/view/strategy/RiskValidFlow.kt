/*
 * Turns a state flow into a flow of risk validity flags; each collect call runs its own upstream
 * collection through RiskValidEmitter.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RiskValidFlow(
    private val upstream: Flow<SmartEntryStocksState>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            RiskValidEmitter(collector)
        )
    }
}
