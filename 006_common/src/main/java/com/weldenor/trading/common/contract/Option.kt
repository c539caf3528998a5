/*
 * Models an option contract and converts it to and from a text symbol. The symbol property builds
 * text from the underlying's symbol, an optional trading class, the expiration, the right and the
 * strike. The companion's fromSymbol picks a regex parser by the first character of the text. Each
 * parser checks the named groups, rebuilds a Stock, Index or Future underlying (currency defaults
 * to USD when absent) and returns a new Option. Multiplier and price-with-greeks lookups are
 * suspend calls passed to ContractManager.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An option on a [Stock], an [Index] or a [Future].
 */
@Serializable
@SerialName("Option")
data class Option(
    val underlying: Underlying,
    val tradingClass: String,
    val expiration: LocalDate,
    @Contextual val strike: XBigNum,
    val right: Right
) : Contract() {

    /**
     * For stock options the trading class is the stock's ticker symbol, so symbol leaves out the
     * "/tradingClass" segment.
     */
    constructor(
        underlying: Stock,
        expiration: LocalDate,
        strike: XBigNum,
        right: Right
    ): this(underlying,underlying.tickerSymbol,expiration,strike,right)

    /**
     * Underlying, trading class and expiration come from the chain definition; only strike and
     * right are supplied per option.
     */
    constructor(chainDef: OptionChainDef,strike: XBigNum,right: Right):
            this(underlying = chainDef.underlying,
                tradingClass = chainDef.tradingClass,
                expiration = chainDef.expiration, strike = strike, right = right)

    /**
     * Layout is underlying symbol, optional "/tradingClass", " OPT ", expiration, C or P, then the
     * strike as given by toMinScale.
     */
    override val symbol: String
        get() = buildString {
            append(underlying.symbol)

            // parseFutureOption needs this trailing class segment (the optionTradingClass group),
            // so it is never left out for futures.
            if (underlying is Future) {
                // Options on futures always show the trading class
                append("/").append(tradingClass)
            } else if (tradingClass != underlying.tickerSymbol) {
                append("/")
                append(tradingClass)
            }
            append(" OPT ")
            // LocalDate.toString gives ISO yyyy-MM-dd and the first letter of CALL or PUT is C or
            // P, matching the expiration and right groups of the parse patterns.
            append("${expiration.toString()} ${right.name.uppercase().first()} ${strike.toMinScale()}")
        }
    companion object {
        private const val CCY_PATTERN = "[A-Z]{3}"
        private const val TRADING_CLASS_PATTERN = "[A-Z0-9]+"
        /**
         * Both regexes are anchored, so matches() must cover the whole captured value.
         */
        private val CCY_REGEX = Regex("^$CCY_PATTERN$")
        private val TRADING_CLASS_REGEX = Regex("^$TRADING_CLASS_PATTERN$")

        /**
         * Strips only the trailing "$" from the index pattern so the option suffix can follow; the
         * tickerSymbol and currency groups read later must come from that pattern. Unlike the
         * stock pattern, one or more whitespace characters may follow OPT.
         */
        private val indexOptionRegex = Regex(
            "^" +
                    Index.indexSymbolRegEx.pattern.removeSuffix("$") +
                    "(?:/(?<tradingClass>$TRADING_CLASS_PATTERN))?" +
                    " OPT\\s+(?<expiration>\\d{4}-\\d{2}-\\d{2})" +
                    " (?<right>[CP])" +
                    " (?<strike>\\d+(?:\\.\\d+)?)" +
                    "$"
        )


        /**
         * Strips both anchors from the stock pattern, which must supply the tickerSymbol and
         * optional currency groups.
         */
        private val stockOptionSymbolRegEx = Regex(
            "^" +
                    Stock.stockSymbolRegEx.pattern.removePrefix("^").removeSuffix("$") +
                    "(?:/(?<tradingClass>[A-Z0-9]+))?" +
                    " OPT (?<expiration>\\d{4}-\\d{2}-\\d{2})" +
                    " (?<right>[CP])" +
                    " (?<strike>\\d+(?:\\.\\d+)?)" +
                    "$"
        )

        private val futureOptionSymbolRegEx = Regex(
            "^/(?<rootSymbol>[A-Z0-9]+(?:[.-][A-Z0-9]+)?)" +
                    "(?:@(?<currency>[A-Z]{3}))?" +
                    "(?:/(?<tradingClass>[A-Z0-9]+(?:[.-][A-Z0-9]+)?))?" +
                    "/(?<exchange>[A-Z0-9]+(?:\\.[A-Z0-9]+)?)" +
                    ":(?<monthCode>[FGHJKMNQUVXZ])(?<year>\\d{4})" +
                    "/(?<optionTradingClass>[A-Z0-9]+)" +
                    " OPT (?<expiration>\\d{4}-\\d{2}-\\d{2})" +
                    " (?<right>[CP])" +
                    " (?<strike>\\d+(?:\\.\\d+)?)" +
                    "$"
        )


        /**
         * An empty string gives a null first character and falls to the stock parser, whose regex
         * then fails with IllegalArgumentException.
         */
        fun fromSymbol(symbol: String): Option {
            return when (symbol.firstOrNull()) {
                '/' -> parseFutureOption(symbol)
                '@' -> parseIndexOption(symbol)
                else -> parseStockOption(symbol)
            }
        }

        /**
         * Accepts only the short form: an explicit USD currency, or a trading class equal to the
         * ticker, is rejected because both must be left out.
         */
        private fun parseStockOption(symbol: String): Option {
            val match = stockOptionSymbolRegEx.matchEntire(symbol)
                ?: throw IllegalArgumentException("invalid stock option symbol: $symbol")

            // Ticker is upper-cased first so the later class comparison and the Stock use the same
            // case.
            val underlyingSymbol = match.groups["tickerSymbol"]!!.value.uppercase()

            val currency = match.groups["currency"]?.value
                ?.uppercase()
                ?.also {
                    require(it.matches(CCY_REGEX)) {
                        "invalid currency '$it' in symbol: $symbol " +
                                "(expected ISO-4217 like EUR)"
                    }
                    require(it != "USD") {
                        "currency must not be USD otherwise it should be omitted"
                    }
                }

            val tradingClass = match.groups["tradingClass"]?.value
                ?.uppercase()
                ?.also {
                    require(it.matches(TRADING_CLASS_REGEX)) {
                        "invalid tradingClass '$it' in symbol: $symbol"
                    }
                    require(it != underlyingSymbol) {
                        "trading class must differ from underlying symbol otherwise it should be omitted"
                    }
                }

            // LocalDate.parse throws on a well-shaped but impossible date such as month 13, even
            // though the regex accepted it.
            val expiration = LocalDate.parse(match.groups["expiration"]!!.value)

            val right = when (val r = match.groups["right"]!!.value) {
                "C" -> Right.CALL
                "P" -> Right.PUT
                else -> throw IllegalArgumentException("invalid right '$r' in symbol: $symbol")
            }

            val strike = match.groups["strike"]!!.value.toXBigNum()

            // A missing currency group becomes USD, the counterpart of rejecting explicit USD
            // above.
            val underlying: Underlying = Stock(
                underlyingSymbol,
                currency ?: "USD"
            )

            return Option(
                underlying = underlying,
                tradingClass = tradingClass ?: underlyingSymbol,
                expiration = expiration,
                strike = strike,
                right = right
            )
        }

        /**
         * Same rules as the stock parser, but captured values are trimmed and blank ones count as
         * absent.
         */
        private fun parseIndexOption(symbol: String): Option {
            val match = indexOptionRegex.matchEntire(symbol)
                ?: throw IllegalArgumentException("invalid index option symbol: $symbol")

            val indexSymbol = match.groups["tickerSymbol"]!!.value.uppercase()

            val currency = match.groups["currency"]?.value
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.uppercase()

            val tradingClass = match.groups["tradingClass"]?.value
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.uppercase()

            // Format checks run before the USD and equality checks, so a malformed value is
            // reported as malformed.
            currency?.let {
                require(it.matches(CCY_REGEX)) {
                    "invalid currency '$it' in symbol: $symbol (expected ISO-4217 like EUR)"
                }
            }

            tradingClass?.let {
                require(it.matches(TRADING_CLASS_REGEX)) {
                    "invalid tradingClass '$it' in symbol: $symbol"
                }
            }

            currency?.let {
                require(it != "USD") {
                    "currency must not be USD; omit it in symbol: $symbol"
                }
            }

            tradingClass?.let {
                require(it != indexSymbol) {
                    "trading class must differ from underlying symbol; omit it in symbol: $symbol"
                }
            }

            val expiration = LocalDate.parse(match.groups["expiration"]!!.value)

            val right = when (match.groups["right"]!!.value) {
                "C" -> Right.CALL
                "P" -> Right.PUT
                else -> throw IllegalArgumentException("invalid right in symbol: $symbol")
            }

           val strike = match.groups["strike"]!!.value.toXBigNum()

            val underlying: Underlying = Index(
                indexSymbol,
                currency ?: "USD"
            )

            return Option(
                underlying = underlying,
                tradingClass = tradingClass ?: indexSymbol,
                expiration = expiration,
                strike = strike,
                right = right
            )
        }

        /**
         * Unlike the other parsers there is no USD or trading-class rejection; the option trading
         * class is kept as matched, without trimming or defaulting.
         */
        private fun parseFutureOption(symbol: String): Option {
            val match = futureOptionSymbolRegEx.matchEntire(symbol)
                ?: throw IllegalArgumentException("invalid future option symbol: $symbol")

            val groups = match.groups

            // The month-code letter is turned into a month by Future.getMonth; the year is the
            // four captured digits.
            val monthCode = groups["monthCode"]!!.value.first()
            val year = groups["year"]!!.value.toInt()

            val future = Future(
                FutureFamily(
                    FutureFamily.rootFrom(groups),
                    Exchange(groups["exchange"]!!.value),
                    groups["currency"]?.value ?: "USD"
                ),
                Future.getMonth(monthCode),
                year
            )

            return Option(
                underlying = future,
                tradingClass = groups["optionTradingClass"]!!.value,
                expiration = LocalDate.parse(groups["expiration"]!!.value),
                right = when (groups["right"]!!.value) {
                    "C" -> Right.CALL
                    "P" -> Right.PUT
                    else -> throw IllegalArgumentException(
                        "invalid right '${groups["right"]!!.value}' in symbol: $symbol"
                    )
                },
                strike = groups["strike"]!!.value.toXBigNum()
            )
        }
    }
    /**
     * Suspends while ContractManager resolves the multiplier for this option.
     */
    suspend fun getMultiplier(): XBigNum {
        return ContractManager.getOptionMultiplier(this)
    }
    /**
     * A null timestamp is passed on unchanged to ContractManager.
     */
    suspend fun getPriceWithGreek(timestamp: Instant? = null): PriceWithGreeks {
        return  ContractManager.getPriceWithGreeks(this,timestamp)
    }
    val expirationTimestamp: Instant
        get() = throw  NotImplementedError()

    fun toOptionChainDef(): OptionChainDef {
        throw  NotImplementedError()
    }

    /**
     * Double dispatch: calls the visitor overload for Option so callers can branch on contract
     * type without casts.
     */
    override fun <R> visit(visitor: ContractVisitor<R>): R {
        return visitor.visit(this)
    }

}
