/*
 * Helpers that average two values: a pair of optional prices becomes a MID Price, and a Double
 * range becomes its midpoint.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.PriceType
import com.weldenor.trading.common.toXBigNum

fun Pair<Price?, Price?>.midPrice(): Price? {
    val price = first?.price
    val price1 = second?.price
    if (price == null || price1 == null) {
        return null
    }
    // Keeps the newer timestamp; e.g. prices 10 and 12 give 11.
    return Price(timestamp = maxOf(first!!.timestamp, second!!.timestamp),
                 price = (price + price1) / 2.toXBigNum(),
                 type = PriceType.MID)
}

fun ClosedRange<Double>.mid(): Double {
    return (start + endInclusive) / 2.0
}

fun OpenEndRange<Double>.mid(): Double {
    return (start + endExclusive) / 2.0
}
