package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.MarketDataTypeResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TickStringResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.TickType

import kotlin.jvm.internal.Ref
import kotlin.time.Instant

/**
 * Folds a single TWS stream response into the running state used by
 * [TwsPriceManager.lastOrMarkPrice]:
 * - [marketDataType] tracks market-data-type changes
 * - [lastTimestamp] captures the last-trade time (positive epoch seconds only)
 * - [lastPrice] captures the realtime/delayed last-trade price
 * - [markPrice] captures the mark price
 *
 * Prices are divided by the contract's price magnifier (1 when absent).
 * When the market is closed ([marketOpen] = false) and no last price has arrived yet, the
 * close tick (CLOSE / DELAYED_CLOSE) is captured and [lastFromClose] is set so
 * [MarkPriceCollector] can label the emitted basis as [com.weldenor.trading.common.contract.PriceBasis.CLOSE].
 */
internal class LastOrMarkPriceUpdater(
    private val marketDataType: Ref.ObjectRef<MarketDataType>,
    private val lastTimestamp: Ref.ObjectRef<Instant?>,
    private val priceManager: TwsPriceManager,
    private val twsContract: ContractDetailsResponse,
    private val marketOpen: Boolean,
    private val lastPrice: Ref.ObjectRef<XBigNum?>,
    private val lastFromClose: Ref.BooleanRef,
    private val markPrice: Ref.ObjectRef<XBigNum?>,
) {
    /**
     * Shared Ref holders carry state across responses, so each call only updates the fields its
     * tick type owns and leaves the rest untouched.
     */
    suspend operator fun invoke(response: TwsResponse) {
        if (response is MarketDataTypeResponse) {
            // Returning early keeps a type change from also being read as a price tick.
            marketDataType.element = response.marketDataType
            return
        }
        if (response is TickStringResponse && (response.tickType == TickType.LAST_TIMESTAMP || response.tickType == TickType.DELAYED_LAST_TIMESTAMP)) {
            // Non-numeric or non-positive timestamps are ignored, so a zero or garbage tick never
            // replaces an earlier valid time.
            response.value.toLongOrNull()?.takeIf { it > 0 }?.let { lastTimestamp.element = Instant.fromEpochSeconds(it) }
        } else if (response is TickPriceResponse && (response.tickType == TickType.LAST || response.tickType == TickType.DELAYED_LAST)) {
            // A realtime or delayed last price always wins over a close price taken earlier, which
            // is why the close flag is cleared here.
            response.priceOrNull()?.let { price ->
                lastPrice.element = (price / (twsContract.priceMagnifier ?: 1))
                lastFromClose.element = false
            }
        } else if (response is TickPriceResponse && response.tickType == TickType.MARK_PRICE) {
            // Mark price is kept separately from the last price; it is only used downstream when
            // no last price exists.
            priceManager.markPriceOrNull(response, twsContract)?.let { markPrice.element = (it / (twsContract.priceMagnifier ?: 1)) }
        } else if (response is TickPriceResponse && !marketOpen && (response.tickType == TickType.CLOSE || response.tickType == TickType.DELAYED_CLOSE)) {
            // market closed and no last price yet: take the close price and mark the basis as such
            if (lastPrice.element == null) {
                // Example: with a magnifier of 100, a close tick of 12345 is stored as 123.45; a
                // missing magnifier divides by 1.
                response.priceOrNull()?.let { price ->
                    lastPrice.element = (price / (twsContract.priceMagnifier ?: 1))
                    lastFromClose.element = true
                }
            }
        }
    }
}
