/*
 * Streams prices for one option by opening a market-data subscription and turning its responses
 * into MarketPrice values. invoke fetches the contract details and subscribes with generic tick
 * "232". The onEach stage writes three shared Ref holders: market data type, last trade timestamp
 * and last price. MarketPriceCollector reads those holders for each response. Because onEach runs
 * its action before passing a response on, a LAST_TIMESTAMP tick stores its timestamp first, so
 * the collector pairs the stored last price with that fresh time.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.TwsError
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.MarketDataTypeResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TickStringResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlin.jvm.internal.Ref
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onEach

/**
 * Coroutine body for [TwsPriceManager.getOptionPriceFlow] for [Option] contracts.
 *
 * The following priority chain evaluates across multiple ticks on the same
 * subscription flow:
 *   1. MARK — immediate.
 *   2. LAST — only when the subscription is frozen/delayed-frozen and a last timestamp is known.
 *   3. CLOSE — frozen fallback when no LAST price has arrived in this subscription.
 */
internal class OptionPriceFlowBody(
  private val manager: TwsPriceManager,
  private val option: Option,
  private val downstream: FlowCollector<MarketPrice>,
) {
  suspend operator fun invoke(con: TwsConnection) {
    val twsContract = manager.contractManager.fetchContractDetails(option)
    // These holders start null, so until a MarketDataTypeResponse arrives the collector passes
    // null to effectiveMarketDataType.
    val marketDataType = Ref.ObjectRef<MarketDataType?>()
    val lastTimestamp = Ref.ObjectRef<Instant?>()
    val lastPrice = Ref.ObjectRef<XBigNum?>()
    try {
      con.marketData(
        contract = twsContract,
        genericTicks = listOf("232"),
      ).onEach { response ->
        when {
          response is MarketDataTypeResponse ->
            marketDataType.element = response.marketDataType

          response is TickStringResponse
              && (response.tickType == TickType.LAST_TIMESTAMP
            || response.tickType == TickType.DELAYED_LAST_TIMESTAMP) -> {
            // A non-numeric value ends only this action; the response is still passed downstream.
            val epoch = response.value.toLongOrNull() ?: return@onEach
            // An epoch of 0 or below is ignored and keeps any earlier timestamp.
            if (epoch > 0L) lastTimestamp.element = Instant.fromEpochSeconds(epoch)
          }

          // Stores the price divided by priceMagnifier, or by 1 when it is absent; for example 250
          // with a magnifier of 100 becomes 2.5. The collector's timestamp branch emits this value
          // without dividing again.
          response is TickPriceResponse
              && (response.tickType == TickType.LAST
            || response.tickType == TickType.DELAYED_LAST) ->
            priceOrNull(response)?.let { lastPrice.element = it / (twsContract.priceMagnifier ?: 1) }

        }
      }.marketPriceFlow(manager, marketDataType, option, lastTimestamp, twsContract, lastPrice)
        .collect(downstream)
    } catch (e: TwsError) {
      // Only errors raised by the subscription or its collection are converted;
      // fetchContractDetails runs outside the try.
      throw manager.toMarketDataException(e, option)
    }
  }
}

/** Passes each response through a [MarketPriceCollector], emitting only the prices it produces. */
private fun Flow<TwsResponse>.marketPriceFlow(
  manager: TwsPriceManager,
  marketDataType: Ref.ObjectRef<MarketDataType?>,
  option: Option,
  lastTimestamp: Ref.ObjectRef<Instant?>,
  twsContract: ContractDetailsResponse,
  lastPrice: Ref.ObjectRef<XBigNum?>,
): Flow<MarketPrice> {
  val upstream = this
  // Each collect builds a fresh MarketPriceCollector, but every one shares the same Ref holders.
  return object : Flow<MarketPrice> {
    override suspend fun collect(collector: FlowCollector<MarketPrice>) {
      upstream.collect(
        MarketPriceCollector<TwsResponse>(
          collector, manager, marketDataType, option, lastTimestamp, twsContract, lastPrice,
        ),
      )
    }
  }
}
