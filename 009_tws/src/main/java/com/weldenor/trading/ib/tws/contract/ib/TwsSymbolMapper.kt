/*
 * Translates currency future roots such as 6E to the currency codes TWS uses as their symbol, and
 * back. The reverse table swaps the forward one; lookups ignore case and return the input
 * unchanged when nothing matches.
 */
package com.weldenor.trading.ib.tws.contract.ib

object TwsSymbolMapper {
    
    private val CURRENCY_FUTURE_TO_TWS = mapOf(
        "6A" to "AUD",
        "6B" to "GBP",
        "6C" to "CAD",
        "6E" to "EUR",
        "6J" to "JPY",
        "6S" to "CHF",
        "6M" to "MXN",
        "6N" to "NZD"
    )
    
    /**
     * All values are distinct, so swapping keys and values drops no entry.
     */
    private val CURRENCY_FUTURE_FROM_TWS = CURRENCY_FUTURE_TO_TWS.entries.associate { (k, v) -> v to k }
    
    fun toTwsSymbol(symbol: String, secType: String? = null): String {
        // A null secType counts as a future: "6e" with no type gives "EUR", while with "STK" it
        // stays "6e".
        if (secType == null || secType == "FUT" || secType == "CONTFUT") {
            val mapped = CURRENCY_FUTURE_TO_TWS[symbol.uppercase()]
            if (mapped != null) return mapped
        }
        return symbol
    }
    
    fun fromTwsSymbol(twsSymbol: String, secType: String? = null): String {
        if (secType == null || secType == "FUT" || secType == "CONTFUT") {
            val mapped = CURRENCY_FUTURE_FROM_TWS[twsSymbol.uppercase()]
            if (mapped != null) return mapped
        }
        return twsSymbol
    }
    
    /**
     * Accepts either form: "eur" and "6e" both give "6E"; anything else gives null.
     */
    fun getCurrencyFutureSymbol(searchKey: String): String? {
        val upperKey = searchKey.uppercase()
        return when {
            CURRENCY_FUTURE_TO_TWS.containsKey(upperKey) -> upperKey
            else -> CURRENCY_FUTURE_FROM_TWS[upperKey]
        }
    }
}
