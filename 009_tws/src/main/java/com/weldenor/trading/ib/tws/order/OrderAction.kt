/*
 * Maps buy and sell actions to and from their IB strings.
 */
package com.weldenor.trading.ib.tws.order

enum class OrderAction(val ibValue: String) {
    BUY("BUY"),
    SELL("SELL");

    fun opposite(): OrderAction = if (this == BUY) SELL else BUY

    companion object {
        /**
         * Matching is exact and case-sensitive, so any other string, e.g. "buy", throws
         * IllegalArgumentException.
         */
        fun fromIb(ibValue: String): OrderAction = when (ibValue) {
            BUY.ibValue -> BUY
            SELL.ibValue -> SELL
            else -> throw IllegalArgumentException("Unknown order action: $ibValue")
        }
    }
}
