/*
 * Models a stock index as a serializable underlying contract, checking its ticker and currency
 * when it is built and converting it to and from an "@"-prefixed symbol string. fromSymbol parses
 * that string with the same patterns the init block enforces. symbol rebuilds the string and
 * leaves out the currency when it is USD, so a round trip gives the same text. The companion also
 * narrows underlying search results to indexes and supplies instances of common indexes, which the
 * expiration-time and timezone overrides compare against by value.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.newYorkTimezone
import java.util.Locale
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Index")
data class Index(
    override val tickerSymbol: String,
    override val currency: String = "USD",
) : Underlying() {

    init {
        require(tickerSymbol == tickerSymbol.uppercase(Locale.US)) { "Ticker symbol must be uppercase." }
        // The uppercase check and the three-letter pattern together reject lowercase codes and
        // codes of any other length.
        require(currency == currency.uppercase(Locale.US) && currency.matches(CCY_REGEX)) { "Currency '$currency' must be a 3-letter uppercase code" }
        require(tickerSymbol.matches(TICKER_REGEX)) { "Ticker symbol '$tickerSymbol' has invalid characters" }
    }

    @Suppress("PropertyName")
    companion object {

        private const val TICKER_PATTERN = "[A-Z0-9]+(?:\\.[A-Z0-9]+)?"

        private const val CCY_PATTERN = "[A-Z]{3}"

        private val TICKER_REGEX = "^$TICKER_PATTERN\$".toRegex()

        private val CCY_REGEX = "^$CCY_PATTERN\$".toRegex()

        internal val indexSymbolRegEx = "^@(?<tickerSymbol>$TICKER_PATTERN)(?:@(?<currency>$CCY_PATTERN))?\$"
            .toRegex()

        fun fromSymbol(symbol: String): Index = indexSymbolRegEx.matchEntire(symbol)
            ?.run {
                // The pattern requires the ticker group, so once matchEntire succeeds this
                // non-null assertion cannot fail.
                val tickerSymbol: String = groups["tickerSymbol"]!!.value
                val currency: String = groups["currency"]?.value ?: "USD"
                Index(tickerSymbol, currency)
            }
            ?: throw IllegalArgumentException("invalid index symbol: $symbol")

        suspend fun search(
            searchKey: String,
            withOptions: OptionFilter = OptionFilter.WITH_AND_WITHOUT,
        ): SearchResult<Index> = ContractManager.searchUnderlyings(
            searchKey,
            withOptions,
            true,
            false,
            false,
        ).let { results ->
            val totalExpected = results.totalExpected
            // Only Index entries are kept, but totalExpected is passed through unchanged from the
            // unfiltered search.
            val filteredResults = results.results.filterIsInstance<Index>()
            SearchResult(
                totalExpected,
                filteredResults,
            )
        }

        /**
         * Each access builds a new instance, so comparisons with it rely on data-class value
         * equality.
         */
        val SPX get() = Index("SPX")

        val RUT get() = Index("RUT")

        val VIX get() = Index("VIX")

        val VIX3M get() = Index("VIX3M")

        val VVIX get() = Index("VVIX")

        val PCCI get() = Index("PCUSINXR") // put/call ratio index

        val PCCE get() = Index("PCUSEQTR") // put/call ratio for equity options

        val DJX get() = Index("DJX")
    }

    override val symbol: String
        get() = when (currency) {
            "USD" -> "@$tickerSymbol"
            else -> "@$tickerSymbol@$currency"
        }

    override fun <RESULT> visit(visitor: ContractVisitor<RESULT>): RESULT = visitor.visit(this)

    /**
     * Equality includes currency, so an SPX or RUT index in a non-USD currency takes the inherited
     * default, as do any unlisted trading classes.
     */
    override fun getUnderlyingExpirationTime(tradingClass: String): LocalTime = if (this == SPX) {
        when (tradingClass) {
            "SPX" -> LocalTime(9, 31)
            "SPXW" -> LocalTime(16, 0)
            else -> super.getUnderlyingExpirationTime(tradingClass)
        }
    } else if (this == RUT) {
        when (tradingClass) {
            "RUT" -> LocalTime(9, 31)
            "RUTW" -> LocalTime(16, 0)
            else -> super.getUnderlyingExpirationTime(tradingClass)
        }
    } else {
        super.getUnderlyingExpirationTime(tradingClass)
    }

    /**
     * The same value comparison applies here, so only USD SPX and RUT are pinned to the New York
     * timezone.
     */
    override fun getTimezone(): TimeZone = if (this == SPX) {
        newYorkTimezone
    } else if (this == RUT) {
        newYorkTimezone
    } else {
        super.getTimezone()
    }
}
