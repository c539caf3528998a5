/*
 * Builds TWS Contract values from underlying identifiers and converts stock symbols between the
 * dotted form and the TWS form, which uses spaces. createTwsContract picks the security type from
 * the ident subtype. resolveExchange narrows a list of exchanges to one, preferring SMART.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.IndexIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.StockIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.datetime.number

val log: KLogger = KotlinLogging.logger {}

fun createTwsContract(underlyingIdent: UnderlyingIdent): Contract = when (underlyingIdent) {
    is StockIdent -> Contract(
        symbol = underlyingIdent.tickerSymbol.toTwsStockSymbol(),
        secType = "STK",
        currency = underlyingIdent.currency,
    )

    is IndexIdent -> Contract(
        symbol = underlyingIdent.tickerSymbol,
        secType = "IND",
        currency = underlyingIdent.currency,
    )

    is FutureIdent -> {
        // Zero-pads year and month into yyyyMM. For example, year 2024 and month 3 give "202403",
        // because month.number is 1-based.
        val lastTradeDateOrContractMonth = "%04d%02d".format(
            underlyingIdent.year,
            underlyingIdent.month.number,
        )

        // Unlike stock and index contracts, futures set an exchange and a trading class equal to
        // the root symbol, and set no currency.
        Contract(
            symbol = underlyingIdent.rootSymbol,
            secType = "FUT",
            lastTradeDateOrContractMonth = lastTradeDateOrContractMonth,
            exchange = underlyingIdent.exchange,
            tradingClass = underlyingIdent.rootSymbol,
        )
    }
}

/**
 * Returns "SMART" if present, else the first entry, or null for an empty list. A warning is logged
 * only when SMART is absent and there are two or more entries; for example, [ARCA, NYSE] gives
 * ARCA with a warning.
 */
fun resolveExchange(exchanges: List<String>): String? {
    val smart = exchanges.find { it == "SMART" }

    if (smart == null && exchanges.size > 1) {
        log.warn { "Multiple exchanges: $exchanges" }
    }
    return smart ?: exchanges.firstOrNull()
}

/**
 * Only dots become spaces, so "ABC.D" becomes "ABC D". A symbol that already has a space comes
 * back from fromTwsStockSymbol with a dot.
 */
fun String.toTwsStockSymbol(): String = replace('.', ' ')

fun String.fromTwsStockSymbol(): String = replace(' ', '.')
