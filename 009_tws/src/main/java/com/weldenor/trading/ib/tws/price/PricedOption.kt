package com.weldenor.trading.ib.tws.price

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option

/**
 * @property bid null wenn kein BID vorhanden, bid=ASK ist ein möglicher Werden, dann ist der Spread 0
 * @property ask null wenn kein ASK vorhanden
 */
data class PricedOption(
    val option: Option,
    val bid: XBigNum?,
    val ask: XBigNum?
)
