/*
 * Maps each MMSViewState to its targetPriceLongCall value and forwards that value downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TargetPriceLongCallCollector(
    private val downstream: FlowCollector<Double?>,
) : FlowCollector<MMSViewState> {

    override suspend fun emit(value: MMSViewState) {
        // Null values are forwarded unchanged rather than skipped.
        downstream.emit(value.targetPriceLongCall)
    }
}
