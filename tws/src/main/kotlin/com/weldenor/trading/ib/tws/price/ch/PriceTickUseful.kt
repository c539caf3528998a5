package com.weldenor.trading.ib.tws.price.ch

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.type.TickType

/**
 * A tick that states a price of the contract: a last trade (live or delayed) or the mark price
 * (generic tick 232), with a price above zero; TWS sends -1 or nothing when it has no price.
 */
internal fun IChMarketDataFlow.PriceTickData.isUseful(): Boolean =
    tickType in listOf(TickType.LAST, TickType.DELAYED_LAST, TickType.MARK_PRICE) &&
        price != null && price > XBigNum.ZERO
