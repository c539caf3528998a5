/*
 * Narrows an untyped flow to its PriceTickData items by collecting the source through a
 * PriceTypeFilterCollector.
 */
package com.weldenor.trading.ib.tws.contract.ib

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PriceTypeFilterFlow(private val source: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Output stays typed Any?, so consumers still cast each item themselves.
        val tickPriceCollector = PriceTypeFilterCollector(collector)

        source.collect(tickPriceCollector)
    }
}
