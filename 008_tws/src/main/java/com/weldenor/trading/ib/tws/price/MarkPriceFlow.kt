/*
 * Turns a flow of TWS responses into a cold flow of MarketPrice values. Each collection subscribes
 * upstream through a new MarkPriceCollector that receives the same Ref cells. As a result, every
 * upstream response prompts a rebuild from the cells' current contents rather than from the
 * response itself.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType

import kotlin.jvm.internal.Ref
import kotlin.time.Instant

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [MarketPrice] flow built by [TwsPriceManager.lastOrMarkPrice] from the TWS responses via [MarkPriceCollector]. */
internal class MarkPriceFlow(
    private val flow: Flow<TwsResponse>,
    private val lastPrice: Ref.ObjectRef<XBigNum?>,
    private val markPrice: Ref.ObjectRef<XBigNum?>,
    private val lastFromClose: Ref.BooleanRef,
    private val lastTimestamp: Ref.ObjectRef<Instant?>,
    private val priceManager: TwsPriceManager,
    private val marketDataType: Ref.ObjectRef<MarketDataType>,
    private val marketOpen: Boolean,
    private val contract: Contract,
) : Flow<MarketPrice> {
    override suspend fun collect(collector: FlowCollector<MarketPrice>) {
        // A fresh collector is built per collect call, but the Ref cells are passed by reference.
        // Repeated or concurrent collections of this flow therefore read the same state.
        flow.collect(MarkPriceCollector(collector, lastPrice, markPrice, lastFromClose, lastTimestamp, priceManager, marketDataType, marketOpen, contract))
    }
}
