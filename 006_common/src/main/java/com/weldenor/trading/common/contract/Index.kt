package com.weldenor.trading.common.contract

import com.weldenor.trading.common.newYorkTimezone
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents an instance of the [Underlying] that is the [Index]
 * of aggregate prices.
 *
 * @param tickerSymbol The `Index`-specific symbol for the asset.
 * @param currency The currency code of the `Index` (default = "USD").
 *
 */
@Serializable
@SerialName("Index")
data class Index(
    override val tickerSymbol: String,
    override val currency: String = "USD",
) : Underlying() {
    init {
        // Lowercase tickers are rejected rather than normalised, so callers must uppercase them
        // first; TICKER_REGEX below would reject them too.
        require(tickerSymbol == tickerSymbol.uppercase()) {
            "Ticker symbol must be uppercase."
        }
        // The uppercase comparison is already implied by CCY_REGEX, which accepts only A-Z.
        require(currency == currency.uppercase() && currency.matches(CCY_REGEX)) {
            "Currency '$currency' must be a 3-letter uppercase code"
        }
        // A ticker allows at most one dot-separated suffix: "BRK.B" passes, while "A.B.C", ".X"
        // and "" fail.
        require(tickerSymbol.matches(TICKER_REGEX)) {
            "Ticker symbol '$tickerSymbol' has invalid characters"
        }
    }

    /**
     * The [Index]'s symbol (e.g. `@SPX`); the currency is appended
     * as `@CCY` unless it is USD.
     */
    override val symbol: String
        get() = if (currency == "USD") "@$tickerSymbol" else "@$tickerSymbol@$currency"

    /**
     * Used in the visitor pattern to select the specific
     * type of `Contract` the visitor is being asked to return.
     * To use this function, implement the [ContractVisitor] interface,
     * then call [visit]. In the [ContractVisitor]'s visitXyz(self: Xyz) method,
     * return a value that is of [RESULT].
     *
     * @param RESULT The type used to select what type is returned by the implementing
     * [ContractVisitor].
     * @param visitor An interface implementor.
     * @return A [RESULT] object that is defined by [visitor] implementation.
     */
    override fun <RESULT> visit(visitor: ContractVisitor<RESULT>): RESULT {
        return visitor.visit(this)
    }

    /**
     * Only the SPX/SPXW and RUT/RUTW trading classes get fixed times here: 9:31 for the standard
     * class and 16:00 for the weekly one. Any other pair, including unknown classes, uses the
     * Underlying default.
     */
    override fun getUnderlyingExpirationTime(tradingClass: String): LocalTime {
        return when (this) {
            // SPX and RUT are getters that build a new Index on each read, so these branches match
            // by data-class equality (same ticker and currency), not by identity; an SPX quoted in
            // another currency falls through to else.
            SPX -> {
                when (tradingClass) {
                    "SPX" -> LocalTime(9, 31)
                    "SPXW" -> LocalTime(16, 0)
                    else -> super.getUnderlyingExpirationTime(tradingClass)
                }
            }
            RUT -> {
                when (tradingClass) {
                    "RUT" -> LocalTime(9, 31)
                    "RUTW" -> LocalTime(16, 0)
                    else -> super.getUnderlyingExpirationTime(tradingClass)
                }
            }
            else -> super.getUnderlyingExpirationTime(tradingClass)

        }
    }


    /**
     * Only SPX and RUT are pinned to New York time here; every other index, VIX included, keeps
     * the Underlying default.
     */
    override val timezone: TimeZone
        get() = when (this) {
            SPX -> newYorkTimezone
            RUT -> newYorkTimezone
            else -> super.timezone
        }

    companion object {
        private const val TICKER_PATTERN = "[A-Z0-9]+(?:\\.[A-Z0-9]+)?"
        private const val CCY_PATTERN = "[A-Z]{3}"

        private val TICKER_REGEX = "^$TICKER_PATTERN$".toRegex()
        private val CCY_REGEX = "^$CCY_PATTERN$".toRegex()

        internal val indexSymbolRegEx =
            "^@(?<tickerSymbol>$TICKER_PATTERN)(?:@(?<currency>$CCY_PATTERN))?$".toRegex()

        /**
         * Parses an `Index` string; if the symbol is not a valid
         * `Index` symbol, an [IllegalArgumentException] is thrown.
         *
         * @param symbol A string representation of this object
         */
        fun fromSymbol(symbol: String): Index {
            val result = indexSymbolRegEx.matchEntire(symbol)
                ?: throw IllegalArgumentException("invalid index symbol: $symbol")

            // The tickerSymbol group is mandatory in the pattern, so after a successful
            // matchEntire it is always present; only currency can be absent.
            val tickerSymbol = result.groups["tickerSymbol"]!!.value
            val currency = result.groups["currency"]?.value

            // The init checks run again here, but the regex has already enforced the same ticker
            // and currency rules, so they cannot fail for a parsed symbol.
            return Index(tickerSymbol, currency ?: "USD")
        }

        /**
         * In case you've got a good idea of the return value
         * you want out of this function, yet want to pass
         * several parameters up to [Underlying.search] to get the
         * results you want, this function may be used.
         *
         * @param searchKey The search key to use to look up this [Underlying].
         * @param withOptions (default: [OptionFilter.WITH_AND_WITHOUT]) option filter
         * (used to filter out all instruments unless they have options).
         *
         * @return A [SearchResult] that contains the instruments it finds of type [Index].
         */
        suspend fun search(
            searchKey: String,
            withOptions: OptionFilter = OptionFilter.WITH_AND_WITHOUT,
        ): SearchResult<Index> {
            val searched = Underlying.search(
                searchKey,
                withOptions,
                includeIndexes = true,
                includeStocks = false,
                includeFutures = false,
            )
            val totalExpected = searched.totalExpected
            // Underlying.search is asked for indexes only, but the results are still narrowed by
            // type, and totalExpected is passed through as reported, so it can differ from the
            // number of items returned.
            val results = searched.results.filterIsInstance<Index>()
            return SearchResult(totalExpected, results)
        }

        /**
         * Constructs the S&P 500 Stock Index.
         */
        val SPX get() = Index("SPX")

        /**
         * Constructs the Russell 2000 Stock Index.
         */
        val RUT get() = Index("RUT")

        /**
         * Constructs the CBOE VIX Index that measures the 30-calendar-day expected volatility
         * of the S&P 500 index.
         */
        val VIX get() = Index("VIX")

        /**
         * Constructs the CBOE VIX3M Index that measures the 3-calendar-month (90-day) expected volatility
         * of the S&P 500 index.
         */
        val VIX3M get() = Index("VIX3M")

        /**
         * Constructs the CBOE VVIX Index that measures the expected volatility of the VIX.
         */
        val VVIX get() = Index("VVIX")

        /**
         * Constructs the Put-Call-Ratio Index for index options (`PCUSINXR`).
         */
        val PCCI get() = Index("PCUSINXR")

        /**
         * Constructs the Put-Call-Ratio Index for equity options (`PCUSEQTR`).
         */
        val PCCE get() = Index("PCUSEQTR")

        /**
         * Constructs the Dow Jones Industrial Average index (DJX).
         */
        val DJX get() = Index("DJX")
    }
}
