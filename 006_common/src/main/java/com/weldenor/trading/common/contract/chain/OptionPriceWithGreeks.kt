/*
 * Computes implied volatility, delta and theta for one option price. The underlying price, strike,
 * right, rate and remaining time come from functions that run only when first needed, through lazy
 * properties. Delta and theta are built on the computed volatility.
 */
package com.weldenor.trading.common.contract.chain

import com.weldenor.trading.common.delta
import com.weldenor.trading.common.theta
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.vola
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import kotlin.time.Instant

class OptionPriceWithGreeks(
    val timestamp: Instant,
    val price: XBigNum?,
    val underlyingPrice: () -> XBigNum?,
    val strike: () -> XBigNum,
    val right: () -> Right,
    val zins: () -> XBigNum?,
    val Trest: () -> Double,
    ) {
    val _underlyingPrice: Double? by lazy { underlyingPrice()?.toDouble() }
    val _strike: Double by lazy { strike().toDouble() }
    val _zins: Double? by lazy { zins()?.toDouble() }
    val _price: Double? by lazy { price?.toDouble() }
    val _right: Right by lazy { right() }
    val _Trest: Double by lazy { Trest() }

    /**
     * Null when the underlying price, rate or option price is missing; reading vola first runs
     * those suppliers, plus strike, right and Trest.
     */
    val vola: Double? by lazy {
        if(_underlyingPrice != null && _zins != null && _price != null) {
            vola(_underlyingPrice!!, _strike, _zins!!, _price!!, _Trest, _right)
        } else {
            null
        }
    }
    /**
     * Uses the implied volatility rather than the price, so a missing rate makes vola, delta and
     * theta all null; delta is also null when vola is null.
     */
    val delta: Double? by lazy {
        if(_underlyingPrice != null && _zins != null && _price != null && vola != null) {
            delta(_underlyingPrice!!, _strike, _zins!!, vola!!, _Trest, _right)
        } else {
            null
        }
    }
    val theta: Double? by lazy {
        if(_underlyingPrice != null && _zins != null && _price != null && vola != null) {
            theta(_underlyingPrice!!, _strike, _zins!!, vola!!, _Trest, _right)
        } else {
            null
        }
    }
}
