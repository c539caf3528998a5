/*
 * Records option quote state from TWS responses into Ref holders shared with
 * OptionPriceMapCollector: the market data type, the mark price and the close price. Prices are
 * divided by the contract's magnifier, or by 1 when it is absent. Each response updates at most
 * one holder, and a null price leaves the previous value in place.
 */
package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.response.MarketDataTypeResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.TickType
import kotlin.jvm.internal.Ref

/** The option-specific update lambda used by [TwsPriceManager.getOptionPrice]. */
internal class OptionPriceUpdater(
    private val marketDataType: Ref.ObjectRef<MarketDataType>,
    private val manager: TwsPriceManager,
    private val twsContract: ContractDetailsResponse,
    private val markPrice: Ref.ObjectRef<XBigNum?>,
    private val closePrice: Ref.ObjectRef<XBigNum?>,
) : suspend (TwsResponse) -> Unit {
    override suspend fun invoke(value: TwsResponse) {
        when {
            value is MarketDataTypeResponse -> marketDataType.element = value.marketDataType
            value is TickPriceResponse && value.tickType == TickType.MARK_PRICE ->
                manager.markPriceOrNull(value, twsContract)?.let {
                    markPrice.element = it.div(twsContract.priceMagnifier ?: 1)
                }
            // CLOSE and DELAYED_CLOSE write the same holder, so whichever arrives last is the
            // close price used downstream.
            value is TickPriceResponse &&
                    (value.tickType == TickType.CLOSE || value.tickType == TickType.DELAYED_CLOSE) ->
                value.priceOrNull()?.let { closePrice.element = it.div(twsContract.priceMagnifier ?: 1) }
        }
    }
}
