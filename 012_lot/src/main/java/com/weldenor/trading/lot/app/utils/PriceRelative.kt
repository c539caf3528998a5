package com.weldenor.trading.lot.app.utils

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toDouble

// Scales the price by (1 + percent) when size and price share a sign and by (1 - percent)
// when their signs differ; the price is returned unchanged if either of them is zero.
fun priceRelativeToPrice(size: Double, price: Double, percent: Double): Double {
  // Worked example: size 2, price 100, percent 0.05 gives 105; size -2, price 100 gives 95. Any
  // NaN input matches no branch except the last, so the price comes back as given.
  return if (size > 0 && price < 0) price * (1 - percent)
  else if (size < 0 && price > 0) price * (1 - percent)
  else if (size > 0 && price > 0) price * (1 + percent)
  else if (size < 0 && price < 0) price * (1 + percent)
  else price
}

/**
 * Precision beyond a Double is lost before scaling, so the result is a Double and not an XBigNum.
 */
fun priceRelativeToPrice(size: Double, price: XBigNum, percent: Double): Double {
  return priceRelativeToPrice(size = size, price = price.toDouble(), percent = percent)
}

fun priceRelativeToPrice(size: Int, price: Double, percent: Double): Double {
  return priceRelativeToPrice(size = size.toDouble(), price = price, percent = percent)
}

fun priceRelativeToPrice(size: Int, price: XBigNum, percent: Double): Double {
  return priceRelativeToPrice(size = size.toDouble(), price = price.toDouble(), percent = percent)
}
