package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.now
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.PriceBasis
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType

import kotlin.jvm.internal.Ref
import kotlin.time.Instant

import kotlinx.coroutines.flow.FlowCollector
import com.weldenor.trading.common.contract.MarketPrice

/**
 * Collector [TwsPriceManager.lastOrMarkPrice] installs upstream of [downstream]: feeds [lastPrice]
 * (or, failing that, [markPrice]) along with the latest [marketDataType] / [lastTimestamp] into
 * [TwsPriceManager.buildMarketPrice], and, when that yields a [MarketPrice], logs it and emits it
 * downstream. The incoming response itself is not used.
 */
internal class MarkPriceCollector(
    private val downstream: FlowCollector<MarketPrice>,
    private val lastPrice: Ref.ObjectRef<XBigNum?>,
    private val markPrice: Ref.ObjectRef<XBigNum?>,
    private val lastFromClose: Ref.BooleanRef,
    private val lastTimestamp: Ref.ObjectRef<Instant?>,
    private val priceManager: TwsPriceManager,
    private val marketDataType: Ref.ObjectRef<MarketDataType>,
    private val marketOpen: Boolean,
    private val contract: Contract,
) : FlowCollector<TwsResponse> {
    override suspend fun emit(value: TwsResponse) {
        // Runs on every upstream response, even ones that changed nothing, so the current state
        // may be rebuilt and emitted again.
        priceManager.buildMarketPrice(
            lastPrice.element ?: markPrice.element,
            if (lastPrice.element != null) lastTimestamp.element else now(),
            marketDataType.element,
            marketOpen,
            if (lastPrice.element == null) PriceBasis.MARK else if (lastFromClose.element) PriceBasis.CLOSE else PriceBasis.LAST,
        )?.let {
            // Logging only happens once buildMarketPrice returns non-null.
            priceManager.logger.debug { "${contract.symbol}: ${it.price} via ${it.basis} (mdt=${marketDataType.element})" }
            downstream.emit(it)
        }
    }
}
