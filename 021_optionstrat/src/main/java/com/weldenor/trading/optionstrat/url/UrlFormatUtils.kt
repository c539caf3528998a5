/*
 * Builds leg strings for OptionStrat URLs. Option legs join an optional minus, a dot, the ticker,
 * a yymmdd expiration, a P/C code, the strike, a size suffix and an optional price; stock legs
 * join ticker, size and price. Text is URL-encoded with spaces as plus signs.
 */
package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Underlying

import io.ktor.http.decodeURLQueryComponent
import io.ktor.http.encodeURLParameter

import kotlinx.datetime.LocalDate
import kotlinx.datetime.format

/**
 * Two-digit year, month and day without separators, e.g. 2025-09-09 gives 250909.
 */
val OS_LEG_DATE = LocalDate.Format { yearTwoDigits(2000); monthNumber(); day() }

fun String.urlEncoded(): String = this.encodeURLParameter(spaceToPlus = true)

fun String.urlDecoded(): String = this.decodeURLQueryComponent(plusIsSpace = true)

fun optionStratSymbol(
    root: String,
    expiration: LocalDate,
    right: Right,
    strike: XBigNum
) = ".${root.urlEncoded()}${expiration.format(OS_LEG_DATE)}${right.osCode()}${strike.toMinScale()}"

fun Right.osCode(): String = when (this) {
    Right.PUT -> "P"
    Right.CALL -> "C"
}

fun Option.formatLeg(size: XBigNum, price: XBigNum? = null) = buildString {
    // Only a size of exactly -1 gets a leading minus; every other size gets just the dot, and its
    // sign travels in the x suffix, e.g. -2 yields ".…x-2".
    if (size < XBigNum.ZERO) {
        if (size.abs() == XBigNum.ONE) {
            // einzelne Short-Position: Minus vor dem Punkt
            this.append("-")
            this.append(".")
        } else {
            this.append(".")
        }
    } else {
        if (size.abs() == XBigNum.ONE) {
            this.append(".")
        } else {
            this.append(".")
        }
    }

    this.append(this@formatLeg.toOptionStratLegTicker().urlEncoded())

    when (this@formatLeg.underlying) {
        is Future -> {
            // der Future-Ticker enthält den Verfall bereits
        }

        else -> {
            // TSLA250909P290
            this.append(this@formatLeg.expiration.format(OS_LEG_DATE))
        }
    }

    this.append(this@formatLeg.right.osCode())
    this.append(this@formatLeg.strike.toMinScale())

    // Sizes of 1 or -1 omit the suffix, so -1 relies on the leading minus alone.
    if (size.abs() != XBigNum.ONE) {
        this.append("x${size.toMinScale()}")
    }

    // .SPY260320C500x-2@21 (mit Preis)
    // .QQQ260220C600x-3 (ohne Preis)
    if (price != null) {
        this.append("@${price.toMinScale()}")
    }
}

fun Underlying.formatLeg(size: XBigNum, price: XBigNum? = null) = buildString {
    this.append(this@formatLeg.tickerSymbol.urlEncoded())
    // Unlike option legs, the size suffix is always written, even for 1, and no leading dot is
    // added.
    this.append("x${size.toMinScale()}")
    if (price != null) {
        this.append("@${price.toMinScale()}")
    }
}

fun Option.toOptionStratLegTicker(): String {
    return when (this.underlying) {
        is Future -> {
            val tradingClass = requireNotNull(this.tradingClass) {
                "Future-Options benötigen eine TradingClass für die OptionStrat-URL"
            }

            // Example: an expiration in 2026 gives year 26, appended after the month code.
            val month = Future.getMonthCode(this.expiration.month)
            "/${tradingClass}${month}${this.expiration.year % 100}"
        }

        else -> {
            this.tradingClass
        }
    }
}
