/*
 * Turns each FourtyFiveDTEState from upstream into its canPlaceOrder flag, one Boolean per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FourtyFiveDTECanPlaceOrderFlow(
    private val upstream: Flow<FourtyFiveDTEState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each call collects upstream again, and equal flags in a row are all emitted.
        upstream.collect { it ->
            collector.emit(it.canPlaceOrder)
        }
    }
}
