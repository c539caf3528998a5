package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.contract.cache.ident.FutureIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.IndexIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.StockIdent
import com.weldenor.trading.ib.tws.contract.cache.ident.UnderlyingIdent

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.datetime.number

/**
 * Shared logger for the top-level functions in this file.
 */
public val log: KLogger = KotlinLogging.logger {}

/**
 * Only future contracts carry exchange and trading class; stock and index contracts leave exchange
 * unset, so it has to be filled in separately, e.g. via resolveExchange.
 */
public fun createTwsContract(underlyingIdent: UnderlyingIdent): Contract = when (underlyingIdent) {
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
    is FutureIdent -> Contract(
        symbol = underlyingIdent.rootSymbol,
        secType = "FUT",
        lastTradeDateOrContractMonth = "${underlyingIdent.year.toString().padStart(4, '0')}" +
                "${(underlyingIdent.month.number).toString().padStart(2, '0')}",
        exchange = underlyingIdent.exchange,
        tradingClass = underlyingIdent.rootSymbol,
    )
}

/**
 * Wählt die Börse aus einer Liste: bevorzugt `SMART`, fällt sonst auf den ersten Eintrag
 * zurück. Mehrere Börsen ohne `SMART` werden geloggt.
 */
public fun resolveExchange(exchanges: List<String>): String? {
    // An exact, case-sensitive match on "SMART" wins wherever it sits in the list.
    val smart = exchanges.firstOrNull { it == "SMART" }
    // A single entry needs no warning; with none the result is null.
    if (smart == null && exchanges.size > 1) {
        log.warn { "Multiple exchanges: $exchanges" }
    }
    // Empty list returns null; without SMART the first entry is taken, e.g. [ARCA, NYSE] gives
    // ARCA.
    return smart ?: exchanges.firstOrNull()
}

/**
 * Tickersymbol → TWS-Notation: Punkt wird durch Leerzeichen ersetzt (`BRK.B` → `BRK B`).
 */
public fun String.toTwsStockSymbol(): String = replace('.', ' ')

/** TWS-Notation → Tickersymbol-Form: Leerzeichen wird durch Punkt ersetzt. */
public fun String.fromTwsStockSymbol(): String = replace(' ', '.')
