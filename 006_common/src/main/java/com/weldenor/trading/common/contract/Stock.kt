/*
 * Represents a stock contract by ticker and three-letter currency, checked on construction. Its
 * symbol drops the currency when it is USD, and fromSymbol parses that form back. IWM overrides
 * the expiration time and timezone. Search delegates to Underlying.search and keeps only Stock
 * results.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.newYorkTimezone
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Stock")
data class Stock(
    override val tickerSymbol: String,
    override val currency: String = "USD"
) : Underlying() {

    init {
        // A lowercase ticker such as "iwm" makes the constructor throw IllegalArgumentException.
        require(tickerSymbol == tickerSymbol.uppercase()) { "TickerSymbol '$tickerSymbol' should be uppercase" }
        require(currency == currency.uppercase() && CCY_REGEX.matches(currency)) { "Currency '$currency' must be a 3-letter uppercase code" }
    }

    /**
     * For example, ("BRK.B", "EUR") gives "BRK.B@EUR", while ("BRK.B", "USD") gives "BRK.B".
     */
    override val symbol: String
        get() = if (currency == "USD") tickerSymbol else "$tickerSymbol@$currency"

    override fun <RESULT> visit(visitor: ContractVisitor<RESULT>): RESULT = visitor.visit(this)

    suspend fun getIsin(): String? {
        return ContractManager.getEquityIsin(this)
    }

    override fun getUnderlyingExpirationTime(tradingClass: String): LocalTime =
        when (this) {
            // Data-class equality matches any Stock("IWM", "USD"). Only the trading class "IWM"
            // gets 16:00; other classes fall back to the parent.
            IWM -> if (tradingClass == "IWM") LocalTime(16, 0) else super.getUnderlyingExpirationTime(tradingClass)
            else -> super.getUnderlyingExpirationTime(tradingClass)
        }

    override val timezone: TimeZone
        get() = when (this) {
            IWM -> newYorkTimezone
            else -> super.timezone
        }

    companion object {
        /**
         * Each access builds a new instance, which is harmless because comparisons go by value.
         */
        val IWM get() = Stock("IWM")
        val XLP get() = Stock("XLP")
        val SPY get() = Stock("SPY")
        val QQQ get() = Stock("QQQ")

        private val CCY_REGEX = "^[A-Z]{3}$".toRegex()

        /**
         * The ticker is uppercase letters or digits in segments joined by dots, followed by an
         * optional "@" and a currency code.
         */
        internal val stockSymbolRegEx = """^(?<tickerSymbol>[A-Z0-9]+(?:\.[A-Z0-9]+)*)(?:@(?<currency>[A-Z]{3}))?$""".toRegex()

        fun fromSymbol(symbol: String): Stock =
            when {
                symbol.contains('/') -> throw IllegalArgumentException("invalid stock symbol: $symbol (use '.' e.g. BRK.B)")
                else -> stockSymbolRegEx.matchEntire(symbol)?.let {
                    val tickerSymbol = it.groups["tickerSymbol"]!!.value
                    val currency = it.groups["currency"]?.value
                    // A missing "@CCY" defaults to USD, so this inverts symbol.
                    Stock(tickerSymbol, currency ?: "USD")
                } ?: throw IllegalArgumentException("invalid stock symbol: $symbol")
            }

        suspend fun search(
            searchKey: String,
            withOptions: OptionFilter = OptionFilter.WITH_AND_WITHOUT
        ): SearchResult<Stock> =
            Underlying.search(searchKey, withOptions, false, true, false).let {
                // totalExpected is passed through unchanged while results are narrowed to Stock.
                SearchResult(it.totalExpected, it.results.filterIsInstance<Stock>())
            }
    }
}
