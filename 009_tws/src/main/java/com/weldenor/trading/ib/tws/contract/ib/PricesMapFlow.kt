/*
 * Exposes a flow of IbBatchTickSnapshot values as a flow of Price without copying or buffering
 * them.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.contract.Price
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps [IbBatchTickSnapshot] -> [Price] lazily.
 */
private class PricesMapFlow(
    private val source: Flow<IbBatchTickSnapshot>,
) : Flow<Price> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Price>) {
        // Each snapshot is cast and forwarded only when the source emits it during collection.
        source.collect { snapshot -> collector.emit(snapshot as Price) }
    }
    }
