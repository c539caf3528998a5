/*
 * Filters a mixed upstream flow down to its PriceTickData items through PriceTickFilterCollector,
 * though those items still arrive typed as Any?.
 */
package com.weldenor.trading.ib.tws.contract.ib

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PriceTickFilterFlow(private val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) =
            upstream.collect(PriceTickFilterCollector(collector))
}
