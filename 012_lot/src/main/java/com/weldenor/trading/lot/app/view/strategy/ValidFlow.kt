/*
 * Turns a state flow into Boolean values by collecting upstream through ValidFlowEmitter; each
 * collect call starts its own upstream collection.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ValidFlow(
    private val upstream: Flow<SmartEntryStocksState>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(
            ValidFlowEmitter(collector)
        )
    }
}
