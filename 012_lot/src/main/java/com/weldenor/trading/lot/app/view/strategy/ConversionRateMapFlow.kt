/*
 * Adapts a SmartEntryEquitiesState flow into a flow of stock, loading-flag and rate triples by
 * wrapping the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Stock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConversionRateMapFlow(
    private val source: Flow<SmartEntryEquitiesState>
) : Flow<Triple<Stock, Boolean, XBigNum>> {
    override suspend fun collect(collector: FlowCollector<Triple<Stock, Boolean, XBigNum>>) {
        // Each collect re-collects the source, and nothing is cached.
        source.collect(
            ConversionRateMapCollector(collector)
        )
    }
}
