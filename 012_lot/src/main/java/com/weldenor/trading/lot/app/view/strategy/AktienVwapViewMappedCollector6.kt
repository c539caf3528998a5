/*
 * Maps each incoming AktienVwapState to its stopLoss.valid flag, so downstream receives exactly
 * one Boolean per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewMappedCollector6(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<AktienVwapState> {
    override suspend fun emit(value: AktienVwapState) {
        collector.emit(
            value.stopLoss.valid
        )
    }
}
