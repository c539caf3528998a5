/*
 * Forwards only the direction of each MMSViewState to a collector of Direction values.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Direction

import kotlinx.coroutines.flow.FlowCollector

class DirectionCollector(private val downstream: FlowCollector<Direction>): FlowCollector<MMSViewState> {
    override suspend fun emit(value: MMSViewState) {
        // Suspends until the downstream collector has handled the value, so the downstream sets
        // the pace for the upstream.
        downstream.emit(value.direction)
    }
}
