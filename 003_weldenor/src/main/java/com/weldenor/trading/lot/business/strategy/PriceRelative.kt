package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toDouble

/**
 * percent is a fraction. Example: size 1, price 10.0, percent 0.05 gives 10.5; size -1 gives 9.5.
 * A negative price reverses the direction.
 */
fun priceRelativeToPrice(size:Double, price: Double, percent: Double): Double {
    return when {
        size > 0 && price < 0 -> price * (1 - percent) // moves price toward zero
        size < 0 && price > 0 -> price * (1 - percent) // moves price toward zero
        size > 0 && price > 0 -> price * (1 + percent) // moves price away from zero
        size < 0 && price < 0 -> price * (1 + percent) // moves price away from zero
        else -> price // for zero size or price, no change
    }
}

/**
 * The price is converted to Double first, so any extra precision is lost.
 */
fun priceRelativeToPrice(size: Double, price: XBigNum, percent: Double): Double {
    return priceRelativeToPrice(size, price.toDouble(), percent)
}

fun priceRelativeToPrice(size: Int, price: Double, percent: Double): Double {
    return priceRelativeToPrice(size.toDouble(), price, percent)
}

fun priceRelativeToPrice(size: Int, price: XBigNum, percent: Double): Double {
    return priceRelativeToPrice(size.toDouble(), price.toDouble(), percent)
}
