/*
 * Translates the shared OrderType model to and from the TWS order-type codes and their two price
 * fields. The code comes from ibValue, and the prices come from ibLmtValue and ibStopValue. fromIb
 * reverses this. It reads the limit price from lmtPrice and the stop price from auxPrice.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.OrderType

/**
 * Custom variants throw IllegalStateException through error(), so only the four built-in types can
 * be sent.
 */
val OrderType.ibValue: String
    get() = when (this) {
        OrderType.Market -> "MKT"
        is OrderType.Limit -> "LMT"
        is OrderType.Stop -> "STP"
        is OrderType.StopLimit -> "STP LMT"
        is OrderType.Custom -> error("Custom OrderType muss ibValue selbst definieren")
    }

/**
 * StopLimit is the only variant for which both price getters return a value.
 */
val OrderType.ibLmtValue: XBigNum?
    get() = when (this) {
        is OrderType.Limit -> limitPrice
        is OrderType.StopLimit -> limitPrice
        else -> null
    }

val OrderType.ibStopValue: XBigNum?
    get() = when (this) {
        is OrderType.Stop -> stopPrice
        is OrderType.StopLimit -> stopPrice
        else -> null
    }

fun OrderType.Companion.fromIb(
    ibOrderType: String,
    lmtPrice: XBigNum?,
    auxPrice: XBigNum?
): OrderType = when (ibOrderType) {
    "MKT" -> OrderType.Market

    "LMT" -> {
        // A limit order may have an auxPrice of null or zero only; any other value throws
        // IllegalArgumentException.
        require(auxPrice == null || auxPrice == XBigNum.ZERO)
        // A null lmtPrice here, or a null auxPrice for STP or STP LMT, fails with
        // NullPointerException from !!.
        OrderType.Limit(limitPrice = lmtPrice!!)
    }

    "STP" -> OrderType.Stop(stopPrice = auxPrice!!)
    "STP LMT" -> OrderType.StopLimit(stopPrice = auxPrice!!, limitPrice = lmtPrice!!)

    else -> throw IllegalArgumentException("Unknown order type: $ibOrderType")
}
