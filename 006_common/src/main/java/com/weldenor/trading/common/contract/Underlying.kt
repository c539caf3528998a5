/*
 * Underlying is the serializable sealed base for contracts that can carry options, and it reaches
 * option trading classes, expirations, strikes, options and long names through ContractManager.
 * Expirations from the selected trading classes are merged and then narrowed by the shared
 * filterByExpiration. The filter applies exact, minimum and maximum bounds on both dates and DTE.
 * searchOptions builds on getOptionExpirations and then asks ContractManager for options once per
 * surviving expiry. The companion parses a symbol by trying Index, Stock and Future in turn, and
 * it searches underlyings, dropping the results that fail an OptionFilter.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.dte
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.Serializable

@Serializable
sealed class Underlying : Contract() {
    abstract val tickerSymbol: String
    abstract val currency: String

    /**
     * @param tradingClass если null, то для всех тикеров
     */
    suspend fun getOptionExpirations(
        tradingClass: String? = null,
        expiry: LocalDate? = null,
        minExpiry: LocalDate? = null,
        maxExpiry: LocalDate? = null,
        dte: Int? = null,
        minDte: Int? = 0,
        maxDte: Int? = null,
        currentDate: LocalDate? = null,
    ): List<LocalDate> {
        val optionTradingClasses = getOptionTradingClasses().let { initial ->
            if (tradingClass == null)
                initial
            else {
                // A non-null tradingClass that matches nothing fails fast, and the message lists
                // the available classes instead of returning an empty list.
                initial.filter { it.tradingClass == tradingClass }.ifEmpty {
                    throw IllegalArgumentException("invalid tradingClass: $tradingClass, available: ${initial.map { it.tradingClass }}")
                }
            }
        }

        // Several trading classes can share a date, so the merged dates are deduplicated and
        // sorted ascending before filtering.
        val allExpirations = optionTradingClasses
            .flatMap { it.getExpirations() }
            .map { it.expiration }
            .distinct()
            .sorted()

        // DTE bounds are relative to currentDate when given, so they are shifted onto the today-based dte() scale.
        val dteOffset = currentDate?.let { dte(it) } ?: 0
        // The shifted values go into the shared filter. For example, if dte(currentDate) is 3, a
        // maxDte of 5 becomes 8, and the default minDte of 0 becomes 3.
        return allExpirations.filterByExpiration(
            selector = { it },
            expiry = expiry,
            minExpiry = minExpiry,
            maxExpiry = maxExpiry,
            dte = dte?.plus(dteOffset),
            minDte = minDte?.plus(dteOffset),
            maxDte = maxDte?.plus(dteOffset),
        )
    }

    suspend fun getStrikes(tradingClass: String? = null) = ContractManager.getOptionStrikes(this, tradingClass)

    suspend fun getOptionTradingClasses() = ContractManager.getOptionTradingClasses(this)

    suspend fun searchOptions(
        expiry: LocalDate? = null,
        minExpiry: LocalDate? = null,
        maxExpiry: LocalDate? = null,
        dte: Int? = null,
        minDte: Int? = null,
        maxDte: Int? = null,
        strike: XBigNum? = null,
        minStrike: XBigNum? = null,
        maxStrike: XBigNum? = null,
        right: Right? = null,
        tradingClass: String? = null,
    ): List<Option> {
        // No date bounds are passed here, so the default minDte of 0 in getOptionExpirations
        // already applies before this method's own filter runs.
        val optionExpirations = getOptionExpirations(
            tradingClass = tradingClass
        )

        val expirations = optionExpirations.filterByExpiration(
            selector = { it },
            expiry = expiry,
            minExpiry = minExpiry,
            maxExpiry = maxExpiry,
            dte = dte,
            minDte = minDte,
            maxDte = maxDte,
        )

        // An empty expiration list returns at once, without any ContractManager option lookup.
        return if (expirations.isEmpty()) {
            emptyList()
        } else expirations.flatMap {
            // There is one lookup per expiration, with the strike, right and trading-class filters
            // passed through unchanged. The results are concatenated in ascending expiration
            // order.
            ContractManager.getOptions(
                this,
                it,
                strike,
                minStrike,
                maxStrike,
                right,
                tradingClass
            )
        }
    }

    /**
     * The base implementation throws IllegalStateException, so only subclasses that override this
     * method can answer.
     */
    open fun getUnderlyingExpirationTime(tradingClass: String): LocalTime {
        error("not supported for $this")
    }

    suspend fun getLongName() = ContractManager.getLongName(this)

    companion object {
        // Keeps the elements whose expiration (picked by selector) passes every given date and DTE bound
        private fun <T> List<T>.filterByExpiration(
            selector: (T) -> LocalDate,
            expiry: LocalDate?,
            minExpiry: LocalDate?,
            maxExpiry: LocalDate?,
            dte: Int?,
            minDte: Int?,
            maxDte: Int?,
        ): List<T> = filter {
            val realExpiry = selector(it)
            // Every bound is inclusive, and a null bound is skipped. dte() is called only after
            // all the date bounds have passed.
            when {
                expiry != null && realExpiry != expiry -> false
                minExpiry != null && realExpiry < minExpiry -> false
                maxExpiry != null && realExpiry > maxExpiry -> false
                else -> {
                    val realDte = dte(realExpiry)
                    when {
                        dte != null && realDte != dte -> false
                        minDte != null && realDte < minDte -> false
                        maxDte != null && realDte > maxDte -> false
                        else -> true
                    }
                }
            }
        }

        fun fromSymbol(symbol: String): Underlying {
            // The order matters because the first parser that does not throw wins, and each
            // parser's exception is discarded. If all three fail, the result is an
            // IllegalStateException naming the symbol.
            return runCatching { Index.fromSymbol(symbol) }.getOrNull() ?: runCatching { Stock.fromSymbol(symbol) }.getOrNull() ?: runCatching { Future.fromSymbol(symbol) }.getOrNull() ?: error("invalid symbol: $symbol")
        }

        suspend fun search(
            searchKey: String,
            withOptions: OptionFilter = OptionFilter.WITH_AND_WITHOUT,
            includeIndexes: Boolean = true,
            includeStocks: Boolean = true,
            includeFutures: Boolean = true,
        ): SearchResult<Underlying> {
            val gwSearchResult = ContractManager.searchUnderlyings(
                query = searchKey,
                includeStocks = includeStocks,
                includeIndexes = includeIndexes,
                includeFutures = includeFutures,
            )
            // totalExpected is copied from the gateway result unchanged, so it can exceed
            // results.size once the withOptions filter removes entries.
            return SearchResult(
                totalExpected = gwSearchResult.totalExpected,
                results = gwSearchResult.results.filter { withOptions.accepts(it.hasOptions) }.map { it.underlying }
            )
        }
    }
}
