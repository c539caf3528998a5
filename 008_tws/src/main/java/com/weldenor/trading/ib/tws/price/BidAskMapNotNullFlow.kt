/*
 * Exposes the collector as a cold Flow of BidAsk. Each collect wraps the downstream collector and
 * subscribes to the source, and the source's responses then drive all the state updates.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.contract.BidAsk
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.bignum.XBigNum

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

internal class BidAskMapNotNullFlow(
   private val source: Flow<Any?>,
   private val marketDataType: Ref.ObjectRef<Any?>,
   private val bid: Ref.ObjectRef<XBigNum?>,
   private val priceMagnifier: Int,
   private val bidSize: Ref.ObjectRef<Any?>,
   private val ask: Ref.ObjectRef<XBigNum?>,
   private val askSize: Ref.ObjectRef<Any?>,
   private val manager: TwsPriceManager,
   private val contract: Contract,
) : Flow<BidAsk> {
   /**
    * Every collection creates a new collector but passes it the same Ref boxes, so repeated or
    * concurrent collections share and overwrite a single bid/ask state.
    */
   override suspend fun collect(collector: FlowCollector<BidAsk>) {
      source.collect(
         BidAskMapNotNullCollector(
            downstream = collector,
            marketDataType = marketDataType,
            bid = bid,
            priceMagnifier = priceMagnifier,
            bidSize = bidSize,
            ask = ask,
            askSize = askSize,
            manager = manager,
            contract = contract,
         )
      )
   }
}
