/*
 * Maps each entry state to its conversion rate, one emission per source state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConversionRateFlow(
    private val source: Flow<SmartEntryEquitiesState>
) : Flow<XBigNum> {
    override suspend fun collect(collector: FlowCollector<XBigNum>) {
        // Equal consecutive rates are still emitted, because nothing here filters duplicates.
        source.collect { state ->
            collector.emit(state.conversionRate)
        }
    }
}
