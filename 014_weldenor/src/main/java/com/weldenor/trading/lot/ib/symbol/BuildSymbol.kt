/*
 * Builds a Contract from the fields of one Flex record, choosing the contract type by the asset
 * category; most parameters are ignored. For futures options, the underlying future comes from
 * parsing the underlying symbol into base, month and year, and a one-digit year is expanded
 * relative to the expiry date. Required fields are asserted with !!, which throws
 * NullPointerException when a field is absent. Unknown categories throw IllegalStateException
 * through error.
 */
package com.weldenor.trading.lot.ib.symbol

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Exchange
import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.FutureFamily
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying

import java.util.Locale

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import kotlinx.datetime.plus

fun buildContractIdentForIBFlex(
    assetCategory: String,
    @Suppress("unused")
    subCategory: String?,
    symbol: String?,
    description: String?,
    @Suppress("unused")
    conid: Int?,
    @Suppress("unused")
    securityID: String?,
    @Suppress("unused")
    securityIDType: String?,
    @Suppress("unused")
    cusip: String?,
    @Suppress("unused")
    isin: String?,
    @Suppress("unused")
    figi: String?,
    listingExchange:String?,
    underlyingConid: Int?,
    underlyingSymbol: String?,
    @Suppress("unused")
    underlyingSecurityID: String?,
    underlyingListingExchange: String?,
    @Suppress("unused")
    issuer: String?,
    @Suppress("unused")
    issuerCountryCode: String?,
    @Suppress("unused")
    multiplier: XBigNum?,
    strike: XBigNum?,
    expiry: LocalDate?,
    putCall: Right?
) : Contract {

    when (assetCategory) {
        "OPT" -> {
            // Each !! fails with NullPointerException when its field is null. The symbol must also
            // have at least six characters, or substring throws.
            symbol!!
            // the first six characters of the option symbol hold the trading class
            val tradingClass = symbol.substring(0, 6).trim()
            underlyingSymbol!!
            // The underlying of a plain option is always built as an Index from the underlying
            // symbol, whatever that symbol refers to.
            val underlying: Underlying = Index(underlyingSymbol)
            expiry!!
            strike!!
            putCall!!
            return Option(underlying, tradingClass, expiry, strike, putCall)
        }

        "FUT" -> {
            underlyingSymbol!!
            symbol!!
            underlyingListingExchange!!
            val futuresClass = FutureFamily(underlyingSymbol, symbol, Exchange(underlyingListingExchange))
            expiry!!
            // A future keeps only the month and year of the expiry; the day is dropped.
            return Future(futuresClass, expiry.month, expiry.year)
        }
        "STK" -> {
            symbol!!
            // Locale.US keeps the uppercasing independent of the default locale, where Turkish
            // rules, for example, map i to a dotted capital.
            return Stock(symbol.uppercase(Locale.US))
        }
        "FOP" -> {
            underlyingSymbol!!
            expiry!!
            // The expiry anchors the year expansion, so a one-digit year in the underlying symbol
            // lands in the expiry's decade or the next one.
            val parsedSymbol = resolveFutureSymbol(underlyingSymbol, expiry)
            checkNotNull(parsedSymbol) { "Could not resolve future symbol for '$underlyingSymbol' and $expiry" }
            val (baseSymbol, month, year) = parsedSymbol
            // The same empty trading class goes into both the future family and the option.
            val tradingClass = ""

            underlyingListingExchange!!
            val futureFamily = FutureFamily(baseSymbol, tradingClass, Exchange(underlyingListingExchange))
            val underlying: Underlying = Future(futureFamily, month, year)

            strike!!
            putCall!!
            // The option keeps the full expiry date, while its underlying future carries only the
            // month and year parsed from the symbol.
            return Option(underlying, tradingClass, expiry, strike, putCall)
        }
        else -> error("Unsupported flex execution type: $assetCategory")
    }
}


/**
 * Tries the compact form first, then the spaced long form, and returns null when neither matches
 * the whole symbol.
 */
private fun resolveFutureSymbol(ibSymbol: String, afterDate: LocalDate): Triple<String, Month, Int>? {
    // Compact form is a base, one month-code letter and one year digit. For ESH4 the greedy base
    // backtracks, giving base ES, code H and digit 4.
    val classicRegex = Regex("([A-Z0-9]+)([FGHJKMNQUVXZ])(\\d)")
    val longFormRegex = Regex("^([A-Z0-9]+)\\s+([A-Z]{3})\\s+(\\d{2})$")

    classicRegex.matchEntire(ibSymbol)?.let { match ->
        val (_, base, monthCode, yearDigit) = match.groupValues
        val month = Future.getMonth(monthCode.first())
        val fullYear = getFullYear(afterDate, yearDigit.toInt(), month)

        return Triple(base, month, fullYear)
    }

    longFormRegex.matchEntire(ibSymbol)?.let { match ->
        val (_, base, monthAbbrev, yearDigits) = match.groupValues
        val month = Future.getMonthFromThreeLetter(monthAbbrev)
        // The two digits are added to the century of afterDate, with no decade or century
        // rollover. For example, afterDate in 2024 with 25 gives 2025.
        val fullYear = (afterDate.year / 100) * 100 + yearDigits.toInt()

        return Triple(base.trim(), month, fullYear)
    }

    return null
}

/**
 * Expands a one-digit year to a full year near afterDate. The decade of afterDate is used
 * first. If that contract month ended on or before afterDate, the next decade is taken instead.
 * Example: afterDate 2024-03-15, digit 3, March gives 2023-03-01 + 1 month = 2023-04-01, which is
 * not after afterDate, so the result is 2033. Digit 4 with March gives 2024, because 2024-04-01 is
 * after 2024-03-15.
 */
private fun getFullYear(afterDate: LocalDate, yearDigits: Int, month: Month): Int {
    val currentYear = afterDate.year
    val decadeStart = (currentYear / 10) * 10
    var fullYear = decadeStart + yearDigits

    val expiryDate = LocalDate(fullYear, month, 1)
    val minAllowedExpiry = expiryDate.plus(1, DateTimeUnit.MONTH)
    if (minAllowedExpiry <= afterDate) {
        fullYear += 10
    }
    return fullYear
}
