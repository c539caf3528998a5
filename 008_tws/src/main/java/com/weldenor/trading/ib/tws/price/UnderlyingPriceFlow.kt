/*
 * Turns a TWS market-data subscription for an underlying into MarketPrice values emitted to the
 * given collector. Each response passes first through onEach, which updates three local variables:
 * data type, last-trade timestamp and last price. Only then does collect handle the same response,
 * so it already sees those updated values. Each price tick yields at most one price, chosen in the
 * order last trade, then mark, then close, and every price is divided by the contract's
 * priceMagnifier, defaulting to 1. A TwsError raised inside the subscription is rethrown as a
 * market-data exception for the underlying.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.PriceBasis
import com.weldenor.trading.common.contract.PriceSource
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.TwsError
import com.weldenor.trading.ib.tws.api.response.MarketDataTypeResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TickStringResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlin.time.Instant
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onEach

/**
 * Suspends until the market-data flow ends, emitting on the caller's coroutine.
 */
internal suspend fun TwsPriceManager.underlyingPriceFlow(
    connection: TwsConnection,
    underlying: Underlying,
    collector: FlowCollector<MarketPrice>
) {
    val twsContract = contractManager.fetchContractDetails(underlying as Contract)
    try {
        // Tracks marketDataType, the IB tick timestamp and the last price across their separate messages
        var marketDataType: MarketDataType? = null
        // Stays null until a positive timestamp tick arrives, so LAST and CLOSE prices may carry a
        // null timestamp.
        var lastTimestamp: Instant? = null
        // Once a last price has been seen, mark prices are no longer emitted.
        var lastPrice: XBigNum? = null

        connection.marketData(twsContract, genericTickTypes = listOf("232"))
            .onEach { response ->
                when {
                    response is MarketDataTypeResponse ->
                        marketDataType = response.marketDataType
                    response is TickStringResponse
                            && (response.tickType == TickType.LAST_TIMESTAMP
                            || response.tickType == TickType.DELAYED_LAST_TIMESTAMP) -> {
                        // Non-positive timestamps are ignored.
                        response.value.toLongOrNull()
                            ?.takeIf { it > 0L }
                            ?.let { lastTimestamp = Instant.fromEpochSeconds(it) }
                    }
                    // A tick whose price is null leaves the earlier lastPrice in place, so mark
                    // prices stay suppressed once any last price has been stored.
                    response is TickPriceResponse
                            && (response.tickType == TickType.LAST
                            || response.tickType == TickType.DELAYED_LAST) -> {
                        response.priceOrNull()?.let {
                            // For example, a raw 4520 with a magnifier of 10 is stored as 452.
                            lastPrice = it.div(twsContract.priceMagnifier ?: 1)
                        }
                    }
                }
            }
            .collect { response ->
                val type = effectiveMarketDataType(marketDataType, underlying)
                // Snapshot taken after onEach has run for this response; MARK prices ignore it and
                // use now() instead.
                val timestamp = lastTimestamp
                val source = type.toPriceSource()
                // Only the first matching branch applies. A CLOSE tick during live, non-frozen
                // data falls through to null. The frozen check reads the raw marketDataType, not
                // the effective type.
                val price = when {
                    // Last trade price
                    response is TickPriceResponse
                            && (response.tickType == TickType.LAST
                            || response.tickType == TickType.DELAYED_LAST) ->
                        response.priceOrNull()?.div(twsContract.priceMagnifier ?: 1)
                            ?.let { MarketPrice(it, timestamp, source, PriceBasis.LAST) }
                    // Mark price, only while no last price has been seen
                    response is TickPriceResponse
                            && response.tickType == TickType.MARK_PRICE
                            && lastPrice == null ->
                        response.markPriceOrNull(twsContract.minTick)?.div(twsContract.priceMagnifier ?: 1)
                            ?.let { MarketPrice(it, now(), source, PriceBasis.MARK) }
                    // Close price when the market is closed or the data is delayed-frozen
                    response is TickPriceResponse
                            && (source == PriceSource.CLOSED || marketDataType == MarketDataType.DELAYED_FROZEN)
                            && (response.tickType == TickType.CLOSE
                            || response.tickType == TickType.DELAYED_CLOSE) ->
                        response.priceOrNull()?.div(twsContract.priceMagnifier ?: 1)
                            ?.let { MarketPrice(it, timestamp, source, PriceBasis.CLOSE) }
                    else -> null
                }
                // Responses that are not prices, such as timestamp, data-type or unpriced ticks,
                // emit nothing.
                price?.let { collector.emit(it) }
            }
    } catch (e: TwsError) {
        // Only errors raised inside the try are converted; a failure in fetchContractDetails
        // propagates unchanged.
        throw toMarketDataException(e, underlying)
    }
}
