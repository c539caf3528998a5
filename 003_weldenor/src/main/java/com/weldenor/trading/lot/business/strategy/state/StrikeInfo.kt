/*
 * Holds an option with its display text and optional bid and ask quotes, and derives a mid price
 * from them.
 */
package com.weldenor.trading.lot.business.strategy.state

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.toDouble

data class StrikeInfo(
    val option: Option,
    val priceDisplay: String,
    val bid: XBigNum? = null,
    val ask: XBigNum? = null
) {
    /**
     * A bid of 1.20 and an ask of 1.30 give 1.25. A single quote is returned as is, and no quotes
     * yield 0.0.
     */
    fun midPrice(): Double {
        return if (bid != null && ask != null) {
            (bid.toDouble() + ask.toDouble()) / 2.0
        } else if (bid != null) {
            bid.toDouble()
        } else if (ask != null) {
            ask.toDouble()
        } else {
            0.0
        }
    }
}
