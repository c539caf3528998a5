package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.PriceBasis
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TickStringResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlin.jvm.internal.Ref
import kotlin.time.Instant
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that inspects each [TwsResponse] and emits the best available [MarketPrice]
 * to [downstream].
 *
 * Priority chain (mirrors the reasoning in [OptionPriceFlowBody]):
 *  1. [TickType.MARK_PRICE] — emitted immediately when available.
 *  2. [TickType.LAST] / [TickType.DELAYED_LAST] while subscription is frozen/delayed-frozen and a
 *     last timestamp is known — the most recent trade price.
 *  3. [TickType.LAST_TIMESTAMP] / [TickType.DELAYED_LAST_TIMESTAMP] while frozen — timestamp
 *     companion to (2); pairs the last trade price with its occurrence time.
 *  4. [TickType.CLOSE] / [TickType.DELAYED_CLOSE] while frozen, but only when no LAST price
 *     has been received yet — fallback without a timestamp.
 */
internal class MarketPriceCollector<T>(
  private val downstream: FlowCollector<MarketPrice>,
  private val manager: TwsPriceManager,
  private val marketDataType: Ref.ObjectRef<MarketDataType?>,
  private val option: Option,
  private val lastTimestamp: Ref.ObjectRef<Instant?>,
  private val twsContract: ContractDetailsResponse,
  private val lastPrice: Ref.ObjectRef<XBigNum?>,
) : FlowCollector<T> {

  override suspend fun emit(value: T) {
    // The cast is unchecked. marketPriceFlow only feeds TwsResponse values, and anything else
    // throws ClassCastException.
    val response = value as TwsResponse
    // This is recomputed for each response, after the onEach block may have just stored a new
    // market data type.
    val mdt = manager.effectiveMarketDataType(marketDataType.element, option)
    val ts = lastTimestamp.element
    val source = manager.toPriceSource(mdt)
    val frozen = mdt == MarketDataType.FROZEN || mdt == MarketDataType.DELAYED_FROZEN

    // The first matching branch wins, so MARK is emitted whatever the frozen state.
    val data: MarketPrice? = when {
      response is TickPriceResponse
          && response.tickType == TickType.MARK_PRICE ->
        manager.markPriceOrNull(response, twsContract)
          ?.let { MarketPrice(it / (twsContract.priceMagnifier ?: 1), now(), source, PriceBasis.MARK) }

      // ts is non-null here. If a LAST tick comes before its timestamp, this branch is skipped and
      // the timestamp branch below emits the stored price instead.
      response is TickPriceResponse
          && frozen
          && lastTimestamp.element != null
          && (response.tickType == TickType.LAST
          || response.tickType == TickType.DELAYED_LAST) ->
        priceOrNull(response)
          ?.let { MarketPrice(it / (twsContract.priceMagnifier ?: 1), ts, source, PriceBasis.LAST) }

      // lastPrice was divided by the magnifier when stored. It stays null until a LAST tick
      // arrives, and until then nothing is emitted here.
      response is TickStringResponse
          && frozen
          && (response.tickType == TickType.LAST_TIMESTAMP
          || response.tickType == TickType.DELAYED_LAST_TIMESTAMP) ->
        lastPrice.element?.let { MarketPrice(it, ts, source, PriceBasis.LAST) }

      // Any LAST tick sets lastPrice, frozen or not, so once one arrives CLOSE is never emitted
      // again. CLOSE carries no timestamp.
      response is TickPriceResponse
          && frozen
          && lastPrice.element == null
          && (response.tickType == TickType.CLOSE
          || response.tickType == TickType.DELAYED_CLOSE) ->
        priceOrNull(response)
          ?.let { MarketPrice(it / (twsContract.priceMagnifier ?: 1), null, source, PriceBasis.CLOSE) }

      else -> null
    }

    // Unmatched responses and null prices emit nothing.
    data?.let { downstream.emit(it) }
  }
}
