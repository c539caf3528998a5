/*
 * Turns a set of trading legs into a custom-strategy URL on optionstrat.com. Callers add legs one
 * at a time with addLeg, then call buildUrl, which derives a single base ticker from the option
 * and stock legs and appends one comma-separated token per supported leg. Each token is assembled
 * from the leg's sign, ticker, option details, quantity and optional price. toOptionStratTicker
 * and urlEncoded are shared by both the base path and the leg tokens.
 */
package com.weldenor.trading.lot.app.utils.optionstrat

import com.weldenor.trading.common.toString
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Cfd
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Stock
import java.net.URLEncoder

class OptionStratUrlBuilder {

    /**
     * Legs accumulate in insertion order and are never removed, so repeated buildUrl calls include
     * every leg added so far.
     */
    private val legs: MutableList<Leg> = mutableListOf()

    fun addLeg(contract: Contract, size: XBigNum, price: XBigNum?) =
        legs.add(Leg(contract, size, price))

    fun buildUrl(): String {
        _check()

        // single() throws when the legs yield no base ticker or more than one distinct one, for
        // example a stock leg and an option on a different underlying.
        val baseSymbol =
            legs.mapNotNull {
                when (val contract = it.contract) {
                    is Option -> toOptionStratTicker(contract.underlying)
                    is Stock -> toOptionStratTicker(contract)
                    else -> null
                }
            }.distinct().single()

        return buildString {
            append("https://optionstrat.com/build/custom/${urlEncoded(baseSymbol)}/")
            // Only Index, Option, Stock and Future legs become tokens, so Combo and Cfd legs never
            // reach the error branch below.
            append(legs.filter {
                when (it.contract) {
                    is Index, is Option, is Stock, is Future -> true
                    else -> false
                }
            }.joinToString(separator = ",") { leg ->
                buildString {
                    // Only a size exactly equal to -1 gets the leading minus. A size of -2 gets
                    // none here, and its sign appears only in the "x" multiplier.
                    append(if (leg.size == "-1".toXBigNum()) "-" else "")
                    append(".")

                    when (val contract = leg.contract) {
                        is Index -> append(urlEncoded(toOptionStratTicker(leg.contract)))

                        is Option -> {
                            append(urlEncoded(toOptionStratTicker(leg.contract)))

                            // When option underlying is Futures option expiration is part of the symbol? Therefore no expiration should be added
                            if (contract.underlying !is Future) {
                                // The expiration is written as six digits, two each for year,
                                // month and day.
                                append(contract.expiration.toString("yyMMdd"))
                            }

                            // Appends only the first character of the right's enum name.
                            append(contract.right.name.first())
                            append(contract.strike.toMinScale())
                        }

                        is Stock -> append(urlEncoded(toOptionStratTicker(leg.contract)))

                        is Future -> append(urlEncoded(toOptionStratTicker(leg.contract)))

                        is Combo, is Cfd -> error("not supported")
                    }.exhaustive

                    // A quantity suffix appears only when the absolute size differs from one, so
                    // sizes 1 and -1 omit it and size 3 adds "x3".
                    append(if (leg.size.abs() != XBigNum.ONE) "x" + leg.size.toMinScale() else "")
                    append(leg.price?.let { "@" + it.toMinScale() } ?: "")
                }
            })
        }
    }

    private fun toOptionStratTicker(contract: Contract): String {
        return when (contract) {
            is Option ->
                if (contract.underlying is Future) {
                    // An option on a future uses the future's own ticker.
                    toOptionStratTicker(contract.underlying)
                } else {
                    // The option's tradingClass wins over the underlying ticker when it is
                    // present.
                    contract.tradingClass ?: contract.underlying.tickerSymbol
                }

            is Stock -> contract.tickerSymbol
            is Index -> contract.tickerSymbol
            is Future -> "/" + contract.family.rootSymbol + contract.monthCode + contract.year % 100
            else -> error("not supported")
        }
    }

    /**
     * URLEncoder turns "/" into "%2F", so future tickers such as "/" + root symbol stay a single
     * path segment.
     */
    private fun urlEncoded(value: String) = URLEncoder.encode(value, Charsets.UTF_8)

    private fun _check() {
        // Currently performs no validation.
    }

    /**
     * Only _check runs here; failures raised inside buildUrl itself, such as the single() call,
     * are not detected.
     */
    fun canBuild() =
        runCatching { _check() }.isSuccess
}
