/*
 * Turns a stream of TWS responses into BidAsk quotes by folding each response into mutable boxes
 * for the market data type, bid, ask and their sizes. After each change it calls bidAskOrNull to
 * build a quote from the current state. Price ticks set or clear one side. Size ticks update a
 * side only once that side has a price. Market data type responses just refresh the type before
 * rebuilding. The boxes are Ref.ObjectRef instances passed in by the caller, so their values
 * persist across emits and are shared by every collector built over the same boxes.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.BidAsk
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.ib.tws.api.response.MarketDataTypeResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TickSizeResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.TickType

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

// Updates the shared bid/ask state from each TWS response and forwards only non-null quotes.
internal class BidAskMapNotNullCollector(
   private val downstream: FlowCollector<BidAsk>,
   private val marketDataType: Ref.ObjectRef<Any?>,
   private val bid: Ref.ObjectRef<XBigNum?>,
   private val priceMagnifier: Int,
   private val bidSize: Ref.ObjectRef<Any?>,
   private val ask: Ref.ObjectRef<XBigNum?>,
   private val askSize: Ref.ObjectRef<Any?>,
   private val manager: TwsPriceManager,
   private val contract: Contract,
) :
   FlowCollector<Any?> {
   override suspend fun emit(value: Any?) {
      // Any value that is not a TwsResponse, including null, makes this cast throw and ends the
      // collection.
      val response = value as TwsResponse
      val transformed =
         when {
            // A market data type change alone can yield a quote, because the rebuild combines the
            // new type with the prices already held.
            response is MarketDataTypeResponse -> {
               marketDataType.element = response.marketDataType
               bidAskOrNull(
                  manager,
                  marketDataType,
                  contract,
                  bid,
                  ask,
                  bidSize,
                  askSize
               )
            }

            response is TickPriceResponse &&
               (response.tickType == TickType.BID ||
                  response.tickType == TickType.DELAYED_BID) -> {
               // The size is reset together with the price, so a null price clears both bid and
               // bidSize and no stale size outlives its price.
               val price = priceOrNull(response)
               bid.element = price?.div(priceMagnifier)
               bidSize.element = if (price == null) null else response.size
               bidAskOrNull(
                  manager,
                  marketDataType,
                  contract,
                  bid,
                  ask,
                  bidSize,
                  askSize
               )
            }

            // Mirrors the bid branch for the ask side, covering both live and delayed ask price
            // ticks.
            response is TickPriceResponse &&
               (response.tickType == TickType.ASK ||
                  response.tickType == TickType.DELAYED_ASK) -> {
               val price = priceOrNull(response)
               ask.element = price?.div(priceMagnifier)
               askSize.element = if (price == null) null else response.size
               bidAskOrNull(
                  manager,
                  marketDataType,
                  contract,
                  bid,
                  ask,
                  bidSize,
                  askSize
               )
            }

            response is TickSizeResponse &&
               (response.tickType == TickType.BID_SIZE ||
                  response.tickType == TickType.DELAYED_BID_SIZE) -> {
               // A size tick that arrives before any bid price is dropped without storing the
               // size, so sizes only ever attach to a known price.
               if (bid.element == null) {
                  null
               } else {
                  bidSize.element = response.size
                  bidAskOrNull(
                     manager,
                     marketDataType,
                     contract,
                     bid,
                     ask,
                     bidSize,
                     askSize
                  )
               }
            }

            response is TickSizeResponse &&
               (response.tickType == TickType.ASK_SIZE ||
                  response.tickType == TickType.DELAYED_ASK_SIZE) -> {
               if (ask.element == null) {
                  null
               } else {
                  askSize.element = response.size
                  bidAskOrNull(
                     manager,
                     marketDataType,
                     contract,
                     bid,
                     ask,
                     bidSize,
                     askSize
                  )
               }
            }

            else -> null
         }

      // Null results, from unmatched tick types or from bidAskOrNull, are not forwarded
      // downstream.
      if (transformed != null) {
         downstream.emit(transformed)
      }
   }
}
