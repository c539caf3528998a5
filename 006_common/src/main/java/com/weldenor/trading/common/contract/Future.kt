/*
 * Models a futures contract as a serializable Underlying identified by its family, delivery month
 * and year. The month travels as a single letter in ticker and symbol strings, and the companion's
 * letter table converts between letters and months in both directions. fromSymbol parses a symbol
 * string with a regex back into a Future. search narrows a general Underlying search to futures.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.IMPOSSIBLE
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.datetime.LocalDate
import kotlinx.datetime.Month
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Future")
data class Future(
    val family: FutureFamily,
    val month: Month,
    val year: Int,
) : Underlying() {
    init {
        // The range is inclusive, so fromSymbol rejects a year such as 1899 here even though its
        // regex accepts any four digits.
        require(year in 1900..2200) { "year out of range: $year" }
    }

    constructor(family: FutureFamily, monthCode: Char, year: Int) :
        this(family, getMonth(monthCode), year)

    override val tickerSymbol: TickerSymbol
        get() = family.rootSymbol + monthCode + year

    override val currency: Currency
        get() = family.currency

    @Deprecated("Die Handelsklasse ist das Wurzelsymbol der Familie", ReplaceWith("family.rootSymbol"))
    val tradingClass: TickerSymbol get() = family.rootSymbol

    /**
     * The month letter and four-digit year follow the family symbol after a colon, the same tail
     * that FUTURE_PATTERN parses.
     */
    override val symbol: Symbol
        get() = family.symbol + ":" + monthCode + year

    val monthCode: Char
        get() = getMonthCode(month)

    suspend fun getLastTradingDate(): LocalDate? =
        ContractManager.getFutureLastTradingDate(this)

    override fun toString(): String =
        "Future(symbol = \"$symbol\")"

    override fun <RESULT> visit(visitor: ContractVisitor<RESULT>): RESULT =
        visitor.visit(this)

    companion object {
        // Futures month letters, indexed by month ordinal (January first)
        private val MONTH_CODES = arrayOf('F', 'G', 'H', 'J', 'K', 'M', 'N', 'Q', 'U', 'V', 'X', 'Z')

        // The lookup uses the enum ordinal, so MARCH (ordinal 2) gives 'H'.
        fun getMonthCode(month: Month): Char = MONTH_CODES[month.ordinal]

        fun getMonth(monthCode: Char): Month {
            // indexOf returns -1 for a letter not in the table, which the require then rejects;
            // 'U' sits at index 8 and maps to SEPTEMBER.
            val idx = MONTH_CODES.indexOf(monthCode)
            require(idx >= 0) { "Unknown month code: $monthCode" }
            return Month.entries[idx]
        }

        // The input is uppercased first, so "mar" and "Mar" both match; any other text goes to
        // IMPOSSIBLE.
        fun getMonthFromThreeLetter(monthAbbrev: String): Month =
            when (monthAbbrev.uppercase()) {
                "JAN" -> Month.JANUARY
                "FEB" -> Month.FEBRUARY
                "MAR" -> Month.MARCH
                "APR" -> Month.APRIL
                "MAY" -> Month.MAY
                "JUN" -> Month.JUNE
                "JUL" -> Month.JULY
                "AUG" -> Month.AUGUST
                "SEP" -> Month.SEPTEMBER
                "OCT" -> Month.OCTOBER
                "NOV" -> Month.NOVEMBER
                "DEC" -> Month.DECEMBER
                else -> IMPOSSIBLE("Unknown month: $monthAbbrev")
            }

        // The pattern reads a slash, a root with at most one dot or hyphen part, an optional
        // @currency, an optional /tradingClass, a slash, an exchange, a colon, a month letter and
        // a four-digit year.
        const val FUTURE_PATTERN =
            "/" +
                "(?<rootSymbol>[A-Z0-9]+(?:[.-][A-Z0-9]+)?)" +
                "(?:@(?<currency>[A-Z]{3}))?" +
                "(?:/(?<tradingClass>[A-Z0-9]+(?:[.-][A-Z0-9]+)?))?" +
                "/" +
                "(?<exchange>[A-Z0-9]+(?:\\.[A-Z0-9]+)?)" +
                ":" +
                "(?<monthCode>[FGHJKMNQUVXZ])" +
                "(?<year>\\d{4})"

        internal val futureSymbolRegex = Regex("^$FUTURE_PATTERN$")

        fun fromSymbol(symbol: Symbol): Future {
            val result = futureSymbolRegex.matchEntire(symbol)
                ?: throw IllegalArgumentException("invalid future symbol: $symbol (expected e.g. /ES/CME:H2026)")
            val groups = result.groups
            // monthCode, year and exchange are not optional in the pattern, so a full match always
            // fills them.
            val monthCode = groups["monthCode"]!!.value.first()
            val year = groups["year"]!!.value.toInt()
            return Future(
                FutureFamily(
                    rootSymbol = FutureFamily.rootFrom(groups),
                    exchange = Exchange(groups["exchange"]!!.value),
                    currency = groups["currency"]?.value ?: "USD",
                ),
                getMonth(monthCode),
                year,
            )
        }

        suspend fun search(
            searchKey: SearchKey,
            withOptions: OptionFilter = OptionFilter.WITH_AND_WITHOUT,
        ): SearchResult<Future> {
            // The search excludes stocks and indexes, and its total expected count is passed on
            // unchanged.
            val result = Underlying.search(searchKey, withOptions, includeStocks = false, includeIndexes = false, includeFutures = true)
            return SearchResult(result.totalExpected, result.results.filterIsInstance<Future>())
        }
    }
}
