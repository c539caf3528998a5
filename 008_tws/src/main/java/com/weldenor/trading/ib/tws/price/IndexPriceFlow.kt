/*
 * Wraps a response flow so that collecting it yields MarketPrice snapshots. Each collect call
 * subscribes to the source with a new IndexPriceCollector bound to that call's collector.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IndexPriceFlow(
    private val source: Flow<TwsResponse>,
    private val manager: TwsPriceManager,
    private val lastPrice: Ref.ObjectRef<*>,
    private val lastTimestamp: Ref.ObjectRef<*>,
    private val marketDataType: Ref.ObjectRef<*>,
    private val marketOpen: Boolean,
    private val lastFromClose: Ref.BooleanRef
) : Flow<MarketPrice> {

    override suspend fun collect(collector: FlowCollector<MarketPrice>) {

        // The reference holders are handed over as the same objects, so every collector built here
        // reads the one shared state, and later writes to it show up in later snapshots.
        source.collect(IndexPriceCollector(
            downstream = collector,
            manager = manager,
            lastPrice = lastPrice,
            lastTimestamp = lastTimestamp,
            marketDataType = marketDataType,
            marketOpen = marketOpen,
            lastFromClose = lastFromClose
        ))

    }

}
