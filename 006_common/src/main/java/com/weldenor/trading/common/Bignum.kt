/*
 * Extension helpers build korlibs BigNum values from doubles, ints and strings, and negate,
 * compare, sum, trim and take the absolute value of them; abs relies on the negation operator
 * defined here.
 */
package com.weldenor.trading.common

import korlibs.bignumber.BigInt
import korlibs.bignumber.BigNum

fun Double.toBigNum(scale: Int? = null): BigNum {
    val n = BigNum(toString())
    if (scale != null) return n.convertToScale(scale)
    return n
}

@Deprecated("Use XBigNum instead", replaceWith = ReplaceWith("XBigNum"))
fun BigNum.toDouble() = toString().toDouble()

@Deprecated("Use XBigNum instead", replaceWith = ReplaceWith("XBigNum"))
fun Int.toBigNum(scale: Int = 0): BigNum = BigNum(BigInt(this), scale)

@Deprecated("Use XBigNum instead", replaceWith = ReplaceWith("XBigNum"))
fun String.toBigNum(): BigNum = BigNum(this)

fun String.toBigInt(): BigInt = BigInt(this)

operator fun BigNum.unaryMinus(): BigNum = BigNum.ZERO - this

/**
 * On a tie this returns a, while max returns b.
 */
fun min(a: BigNum, b: BigNum): BigNum = if (a > b) b else a

fun max(a: BigNum, b: BigNum): BigNum = if (a > b) a else b

/**
 * The sum starts from ZERO, so an empty sequence sums to ZERO; the Iterable version below works
 * the same way.
 */
fun <T> Sequence<T>.sumOf(selector: (T) -> BigNum): BigNum {
    var sum: BigNum = BigNum.ZERO
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

fun <T> Iterable<T>.sumOfBigNum(selector: (T) -> BigNum): BigNum {
    var sum: BigNum = BigNum.ZERO
    for (element in this) {
        sum += selector(element)
    }
    return sum
}

// Drops trailing zero decimal digits by reducing the scale
fun BigNum.toMinScale(): BigNum {
    var x = this
    // For example, 1.2300 at scale 4 becomes 1.230 and then 1.23, and stops at the nonzero 3; the
    // scale > 0 guard stops the loop once the scale reaches 0.
    while (x.scale > 0 && x.decimalPart.rem(BigInt("10")) == BigInt("0")) {
        x = x.convertToScale(x.scale - 1)
    }
    return x
}

fun BigNum.abs(): BigNum {
    return if (this > BigNum.ZERO) this else -this
}
