/*
 * Enumerates the kinds of security a symbol can be and converts each to and from its TWS sec-type
 * code.
 */
package com.weldenor.trading.lot.business.entity

enum class SymbolType {
    COMMODITIES,
    FUTURE,
    INDEX,
    MUTUAL_FUNDS,
    OPTION,
    STOCK;

    companion object
}

fun SymbolType.toTwsSecType(): String = when(this) {
    SymbolType.COMMODITIES -> "CMDTY"
    SymbolType.FUTURE -> "FUT"
    SymbolType.INDEX -> "IND"
    SymbolType.MUTUAL_FUNDS -> "FUND"
    SymbolType.OPTION -> "OPT"
    SymbolType.STOCK -> "STK"
}

/**
 * Inverse of toTwsSecType for the same six codes; any other string, including lowercase forms,
 * throws IllegalStateException via error.
 */
fun SymbolType.Companion.fromTwsSecType(secType: String): SymbolType = when(secType) {
    "FUT" -> SymbolType.FUTURE
    "IND" -> SymbolType.INDEX
    "OPT" -> SymbolType.OPTION
    "STK" -> SymbolType.STOCK
    "FUND" -> SymbolType.MUTUAL_FUNDS
    "CMDTY" -> SymbolType.COMMODITIES
    else -> error("unsupported $secType")
}
