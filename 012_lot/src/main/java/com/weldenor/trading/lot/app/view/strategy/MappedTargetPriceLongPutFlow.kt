/*
 * Turns a state flow into a Double flow of targetPriceLongPut; every collect call starts a fresh
 * upstream collection, without buffering or filtering repeated values.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedTargetPriceLongPutFlow(
    private val upstream: Flow<SmartEntryViewState>,
) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        upstream.collect(MappedTargetPriceLongPutCollector(collector))
    }
}
