/*
 * Adapts a downstream Boolean collector to accept view states by forwarding only their canStart
 * flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class CanStartCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<OpeningStockViewState> {
    override suspend fun emit(value: OpeningStockViewState) {
        downstream.emit(value.canStart)
    }
}
