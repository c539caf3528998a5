package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.lot.relayclient.model.Decimal
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Convert an [XBigNum] into the wire-format Decimal.
 *
 * Error handling policy: every branch either returns a validated
 * Decimal or `null`; nothing is thrown. Callers that require a value
 * must handle null at their call site.
 *
 * Two paths are tried in order:
 *  1. Parse [XBigNum.toString] directly, which keeps the full precision
 *     of the value's string form.
 *  2. Fall back to [toDouble] → fixed-point string with at most 10
 *     fractional digits → Decimal. This loses precision beyond what a
 *     double can hold.
 */
fun XBigNum.toWireDecimal(): Decimal? =
    // Path 1: Decimal(toString()) — preferred.
    // Path 2: parse the double fallback.
    runCatching { Decimal(this.toString()) }.getOrNull()
        ?: runCatching { Decimal(toDouble().toWireString()) }.getOrNull()

/**
 * Renders a double as a plain decimal string rounded to 10 fractional
 * digits, without trailing zeros.
 */
private fun Double.toWireString(): String =
    BigDecimal(this)
        .setScale(10, java.math.RoundingMode.HALF_UP)
        .stripTrailingZeros()
        .toPlainString()

/**
 * Overload that rounds to [fractionDigits] decimal places (HALF_UP)
 * before constructing the wire Decimal. Same null-on-failure policy as
 * [toWireDecimal].
 */
fun XBigNum.toWireDecimal(fractionDigits: Int): Decimal? = runCatching {
    // If toString() does not parse as a BigDecimal, the double fallback takes over, which may
    // carry binary noise such as 0.1 becoming 0.1000000000000000055…; the setScale below trims it.
    val bd: BigDecimal = runCatching { BigDecimal(toString()) }
        .getOrElse { BigDecimal(toDouble()) }
    // Negative fractionDigits rounds left of the point, e.g. 1234 with -2 gives "1.2E+3" scaled,
    // printed plainly as "1200". A non-finite double throws, which the outer runCatching turns
    // into null.
    val roundedPlain = bd.setScale(fractionDigits, RoundingMode.HALF_UP).toPlainString()
    Decimal(roundedPlain)
}.getOrNull()
