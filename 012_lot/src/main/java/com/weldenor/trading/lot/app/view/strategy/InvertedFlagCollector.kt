/*
 * Wraps a downstream collector and negates every Boolean before forwarding it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class InvertedFlagCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // Suspends until the downstream collector has handled the inverted value.
        downstream.emit(!value)
    }
}
