/*
 * Extensions that convert Double, Int, Long, String and BigNum values into XBigNum and aggregate
 * collections of them; both sum functions fold from XBigNum.ZERO, so an empty input sums to zero.
 */
package com.weldenor.trading.common

import com.weldenor.trading.common.bignum.XBigNum
import korlibs.bignumber.BigInt
import korlibs.bignumber.BigNum


@Deprecated(
    "Use XBigNum instead",
    ReplaceWith("XBigNum")
)
fun BigNum.toXBigNum(): XBigNum = XBigNum(this)

/**
 * When a equals b, min returns a and max returns b.
 */
fun min(a: XBigNum, b: XBigNum): XBigNum = if (a > b) b else a
fun max(a: XBigNum, b: XBigNum): XBigNum = if (a > b) a else b


inline fun <T> Iterable<T>.sumOfXBigNum(selector: (T) -> XBigNum): XBigNum =
    fold(XBigNum.ZERO) { acc, element -> acc + selector(element) }

inline fun <T> Sequence<T>.sumOfXBigNum(selector: (T) -> XBigNum): XBigNum =
    fold(XBigNum.ZERO) { acc, element -> acc + selector(element) }


fun Double.toXBigNum(scale: Int? = null): XBigNum {
    // Parses the Double's own decimal text, so 0.1 yields exactly 0.1 rather than its binary
    // expansion.
    var result = XBigNum(toString())
    if (scale != null)
        result = result.convertToScale(scale)

    return result
}

fun XBigNum.toDouble(): Double = toString().toDouble()

fun String.toXBigNum(): XBigNum = XBigNum(this)

fun Int.toXBigNum(scale: Int = 0): XBigNum = XBigNum(BigInt(this), scale)
fun Long.toXBigNum(scale: Int = 0): XBigNum = XBigNum(BigInt(this), scale)

fun Iterable<XBigNum>.average(): XBigNum {
    if (!any()) {
        throw IllegalArgumentException("Cannot calculate average of empty collection")
    }
    var sum = XBigNum.ZERO
    var count = 0
    for (element in this) {
        sum += element
        count++
    }
    // Dividing by count goes through div(Int), so the mean carries 20 digits of precision with
    // trailing zeros then removed.
    return sum.div(count)
}
