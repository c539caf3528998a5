/*
 * Turns a stream of view states into a stream of their take-profit values for a sold option.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Take Profit при продаже опциона.
 */
class TpShortCallFlow(private val upstream: kotlinx.coroutines.flow.Flow<SmartEntryOptionsViewState>) : Flow<Double?> {
    override suspend fun collect(collector: FlowCollector<Double?>) {
        // One value per upstream state, nulls included, with no filtering of repeats.
        upstream.collect(TpShortCallCollector(collector))
    }

}
