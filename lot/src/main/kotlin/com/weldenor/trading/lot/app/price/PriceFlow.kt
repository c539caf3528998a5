package com.weldenor.trading.lot.app.price

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.IPriceManager
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.PriceBasis
import com.weldenor.trading.common.contract.Underlying
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * Live price feed of [contract] from the feed of its kind: underlyings and options stream their
 * price, any other contract the mid of its bid/ask (quotes without a mid are skipped).
 */
internal fun IPriceManager.priceFlow(contract: Contract): Flow<MarketPrice> = when (contract) {
    is Underlying -> getUnderlyingPriceFlow(contract)
    is Option -> getOptionPriceFlow(contract)
    else -> getBidAskFlow(contract).mapNotNull { ba -> ba.mid?.let { MarketPrice(it, ba.timestamp, ba.source, PriceBasis.MID) } }
}
