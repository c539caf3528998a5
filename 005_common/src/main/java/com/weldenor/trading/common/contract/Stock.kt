/*
 * Models an equity underlying identified by an uppercase ticker and a three-letter currency that
 * defaults to USD, serialized under the name "Stock". Text symbols are parsed by fromSymbol and
 * produced by the symbol property, which drops the currency suffix for USD, so "BRK.B" and
 * "ABC@EUR" round-trip. Searches and ISIN lookups go through ContractManager, and IWM gets its own
 * expiration time and timezone.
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
@SerialName("Stock")
data class Stock(
    override val tickerSymbol: String,
    override val currency: String = "USD"
) : Underlying() {
    companion object {
        private val CCY_REGEX = Regex("^[A-Z]{3}$")
        /**
         * A ticker is one or more dot-separated alphanumeric segments, optionally followed by @
         * and a currency. For example, "BRK.B@EUR" gives ticker "BRK.B" and currency "EUR".
         */
        internal val stockSymbolRegEx =
            Regex("^(?<tickerSymbol>[A-Z0-9]+(?:\\.[A-Z0-9]+)*)(?:@(?<currency>[A-Z]{3}))?$")

        /**
         * Each access builds a new instance. Data-class equality still lets the when branches
         * below match these by value.
         */
        val IWM get() = Stock("IWM")
        val QQQ get() = Stock("QQQ")
        val SPY get() = Stock("SPY")
        val XLP get() = Stock("XLP")

        suspend fun search(searchKey: String, withOptions: OptionFilter = OptionFilter.WITH_AND_WITHOUT): SearchResult<Stock> {
            val baseResult = ContractManager.searchUnderlyings(searchKey, withOptions, underlyingsOnly = false, equities = true, futures = false)
            // Only Stock instances are kept from the results, but totalExpected is passed on
            // unchanged from the broader underlying search.
            return SearchResult(totalExpected = baseResult.totalExpected, baseResult.results.filterIsInstance<Stock>())
        }

        fun fromSymbol(symbol: String): Stock {
            // A slash is rejected before the regex check so the error can suggest the dot form.
            // The regex would reject it anyway.
            if (symbol.contains('/')) {
                throw IllegalArgumentException("invalid stock symbol: $symbol (use '.' e.g. BRK.B)")
            }
            val result = stockSymbolRegEx.matchEntire(symbol) ?: throw IllegalArgumentException("invalid stock symbol: $symbol")
            val tickerSymbol = result.groups["tickerSymbol"]!!.value

            val currency = result.groups["currency"]?.value ?: "USD"

            return Stock(tickerSymbol, currency)
        }
    }

    init {
        require(tickerSymbol == tickerSymbol.uppercase(Locale.US)) { "TickerSymbol '$tickerSymbol' should be uppercase" }
        require(currency == currency.uppercase(Locale.US) && currency.matches(CCY_REGEX)) { "Currency '$currency' must be a 3-letter uppercase code" }
    }

    override val symbol: String get() =
        if(currency == "USD")
            tickerSymbol
        else
            "$tickerSymbol@$currency"

    override fun <RESULT> visit(visitor: ContractVisitor<RESULT>): RESULT {
        return visitor.visit(this)
    }

    suspend fun getIsin(): String? {
        return ContractManager.getEquityIsin(this)
    }

    override fun getUnderlyingExpirationTime(tradingClass: String): LocalTime {
        return when(this) {
            // Only IWM with trading class "IWM" expires at 16:00. Any other class or stock uses
            // the default from Underlying.
            IWM -> when (tradingClass) {
                "IWM" -> LocalTime(16, 0)
                else -> super.getUnderlyingExpirationTime(tradingClass)
            }

            else -> super.getUnderlyingExpirationTime(tradingClass)
        }
    }

    override fun getTimezone(): TimeZone {
        return when(this) {
            IWM -> newYorkTimezone
            else -> super.getTimezone()
        }
    }
}
