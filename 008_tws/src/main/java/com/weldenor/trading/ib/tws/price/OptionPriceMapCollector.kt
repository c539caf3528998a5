/*
 * Re-emits the option's current market price on every TWS response, whatever its kind. It reads
 * the shared Ref holders that OptionPriceUpdater writes, not the response itself.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.PriceBasis
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Bridge converting [TwsResponse] items to [MarketPrice] using shared state via [Ref] holders.
 */
class OptionPriceMapCollector(
    private val downstream: FlowCollector<MarketPrice>,
    private val manager: TwsPriceManager,
    private val marketDataType: Ref.ObjectRef<MarketDataType>,
    private val option: Option,
    private val markPrice: Ref.ObjectRef<XBigNum?>,
    private val marketOpen: Boolean,
    private val closePrice: Ref.ObjectRef<XBigNum?>,
) : FlowCollector<TwsResponse> {
    override suspend fun emit(value: TwsResponse) {
        val effectiveMdt = manager.effectiveMarketDataType(marketDataType.element, option)
        // The mark price wins, and the close price is used only while the market is closed. So an
        // open market with no mark price yet emits nothing.
        val effectivePrice = markPrice.element ?: if (!marketOpen) closePrice.element else null
        // The timestamp and basis also depend on the mark price. A mark price gets the current
        // time and basis MARK, while a close-price fallback gets no timestamp and basis CLOSE.
        val marketPrice = effectivePrice?.let { price ->
            manager.buildMarketPrice(
                price = price,
                priceTimestamp = if (markPrice.element != null) now() else null,
                marketDataType = effectiveMdt,
                marketOpen = marketOpen,
                basis = if (markPrice.element != null) PriceBasis.MARK else PriceBasis.CLOSE,
            )
        }
        if (marketPrice != null) {
            downstream.emit(marketPrice)
        }
    }
}
