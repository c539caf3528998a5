package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.contract.Underlying

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * TradingView chart URL for [underlying]. USD tickers are used bare; for other
 * currencies the ticker is prefixed with the exchange mapped from the underlying's
 * own [Underlying.currency].
 */
fun tradingViewUrl(underlying: Underlying, duration: Duration): String {
    // Currencies not listed here fall back to the bare ticker, the same as USD.
    val tvSymbol = when (underlying.currency) {
        "USD" -> underlying.tickerSymbol
        "EUR" -> "XETR:${underlying.tickerSymbol}"
        "GBP" -> "LSE:${underlying.tickerSymbol}"
        "CHF" -> "SIX:${underlying.tickerSymbol}"
        "CAD" -> "TSX:${underlying.tickerSymbol}"
        "JPY" -> "TSE:${underlying.tickerSymbol}"
        "AUD" -> "ASX:${underlying.tickerSymbol}"
        else -> underlying.tickerSymbol
    }
    val tvDuration = if (duration == 1.toDuration(DurationUnit.DAYS)) "1D" else "1D"
    // Encoding turns the exchange prefix colon into %3A, so "LSE:VOD" becomes "LSE%3AVOD" in the
    // query string.
    val encodedSymbol = URLEncoder.encode(tvSymbol, StandardCharsets.UTF_8)

    return "https://www.tradingview.com/chart/?symbol=$encodedSymbol&interval=$tvDuration"
}
