/*
 * Midpoint helpers: a bid-ask pair gives a MID Price averaging both prices, or null when either
 * Price or its price is missing; double ranges average their two ends.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.PriceType
import com.weldenor.trading.common.toXBigNum

// mid price given a bid-ask, takes the larger of the two timestamps.
fun Pair<Price?, Price?>.midPrice() =
        if (first?.price == null || second?.price == null) null
        else Price(
                timestamp = maxOf(this.first!!.timestamp, this.second!!.timestamp),
                price = (this.first!!.price!! + this.second!!.price!!) / 2.toXBigNum(),
                PriceType.MID)

fun ClosedRange<Double>.mid() =
        (start + endInclusive)/2

/**
 * The exclusive end is averaged as is, so 1.0..<3.0 gives 2.0.
 */
fun OpenEndRange<Double>.mid() =
        (start + endExclusive)/2
