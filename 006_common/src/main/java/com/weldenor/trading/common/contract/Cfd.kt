package com.weldenor.trading.common.contract

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Contract for Difference (CFD) instruments.
 *
 * Flat representation without sec type specific subclasses.
 * No expiry date, no venue, no multiplier.
 * Symbol format: "CFD:SYMBOL" or "CFD:SYMBOL@CCY".
 *
 * @param tickerSymbol Underlying ticker symbol (e.g., "AAPL", "EURUSD").
 * @param currency 3-letter uppercase currency code (e.g., "USD", "EUR"). Default "USD".
 */
@Serializable
@SerialName("Cfd")
data class Cfd(
    val tickerSymbol: String,
    val currency: String = "USD"
) : Contract() {

    init {
        // Lowercase letters are rejected, but digits and dots pass, because uppercasing leaves
        // them unchanged.
        require(tickerSymbol == tickerSymbol.uppercase()) {
            "TickerSymbol '$tickerSymbol' should be uppercase"
        }
        // The currency must be exactly three uppercase letters; "usd" or "EURO" throw
        // IllegalArgumentException.
        require(currency == currency.uppercase() && CCY_REGEX.matches(currency)) {
            "Currency '$currency' must be a 3-letter uppercase code"
        }
    }

    companion object {
        const val PREFIX = "CFD:"

        private val CCY_REGEX = Regex("^[A-Z]{3}$")
        /**
         * The ticker allows dot-separated parts of A-Z and 0-9, so "BRK.B" matches but lowercase
         * or a trailing dot fails.
         */
        internal val cfdSymbolRegEx: Regex = Regex(
            pattern = "^CFD:(?<tickerSymbol>[A-Z0-9]+(?:\\.[A-Z0-9]+)*)(?:@(?<currency>[A-Z]{3}))?$"
        )

        /**
         * Parses "CFD:SYMBOL" or "CFD:SYMBOL@CCY"; a missing currency becomes USD, e.g.
         * "CFD:EURUSD" gives currency "USD".
         */
        fun fromSymbol(symbol: String): Cfd {
            val match = cfdSymbolRegEx.matchEntire(symbol) ?: throw IllegalArgumentException("invalid CFD symbol: $symbol")
            val tickerSymbol = match.groups["tickerSymbol"]!!.value
            val currency = match.groups["currency"]?.value ?: "USD"
            return Cfd(tickerSymbol = tickerSymbol, currency = currency)
        }
    }

    override fun <R> visit(visitor: ContractVisitor<R>) = visitor.visit(this)

    /**
     * The default USD is left out of the symbol, so "CFD:AAPL" and Cfd("AAPL") round-trip through
     * fromSymbol to equal values.
     */
    override val symbol: String
        get() = if (currency == "USD") "${PREFIX}${tickerSymbol}" else "${PREFIX}${tickerSymbol}@$currency"
}
