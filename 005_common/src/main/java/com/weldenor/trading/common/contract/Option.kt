/*
 * Models an option contract on a stock, index or future, with a canonical text symbol and a parser
 * that turns such text back into an Option. Instances come from the primary constructor, from an
 * OptionChainDef or from a Stock with a default trading class. The symbol getter builds the text
 * from the underlying's own symbol plus the option fields. fromSymbol picks one of three regex
 * parsers by the first character; each parser validates the captured groups, rebuilds the
 * underlying, then calls the primary constructor. Multiplier and greeks lookups are suspend calls
 * delegated to ContractManager.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toLocalDate
import com.weldenor.trading.common.toXBigNum
import java.util.Locale
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateSerializer
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName gives this subclass the discriminator value "Option" in polymorphic Contract
 * serialization; strike is Contextual, so an XBigNum serializer must be registered in the
 * SerializersModule in use.
 */
@Serializable
@SerialName("Option")
data class Option(
    val underlying: Underlying,
    val tradingClass: String,
    @Serializable(with = LocalDateSerializer::class)
    val expiration: LocalDate,
    @Contextual val strike: XBigNum,
    val right: Right
) : Contract() {
    /**
     * Copies underlying, trading class and expiration from the chain definition, so only strike
     * and right vary per option.
     */
    constructor(chainDef: OptionChainDef, strike: XBigNum, right: Right) :
            this(chainDef.underlying, chainDef.tradingClass, chainDef.expiration, strike, right)

    /**
     * Uses the stock's ticker as trading class, so the symbol getter omits the "/class" part for
     * such options.
     */
    constructor(underlying: Stock, expiration: LocalDate, strike: XBigNum, right: Right) :
            this(underlying, underlying.tickerSymbol, expiration, strike, right)

    val expirationTimestamp: Instant
        get() = throw NotImplementedError()

    fun toOptionChainDef(): OptionChainDef {
        throw NotImplementedError()
    }

    /**
     * Format is underlying symbol, optional "/tradingClass", " OPT ", ISO expiration, C or P, then
     * strike.toMinScale(); e.g. a stock AAPL option with class AAPL gives "AAPL OPT <date> C
     * <strike>".
     */
    override val symbol: String
        get() {
            return StringBuilder().apply {
                append(underlying.symbol)
                // Futures always carry the option trading class, which matches the futures regex
                // where that group is mandatory.
                if (underlying is Future) {
                    append("/").append(tradingClass)
                } else if (tradingClass != underlying.tickerSymbol) {
                    append('/')
                    append(tradingClass)
                }

                append(" OPT ")
                append(expiration.toString()).append(' ')
                // First letter of the enum name in upper case, so CALL gives C and PUT gives P,
                // the only letters the parser regexes accept; Locale.US keeps case mapping
                // independent of the default locale.
                append(right.name.uppercase(Locale.US).first()).append(' ')
                append(strike.toMinScale())

            }.toString()
        }

    /**
     * Suspends while ContractManager resolves the multiplier for this option.
     */
    suspend fun getMultiplier(): XBigNum = ContractManager.getOptionMultiplier(this@Option)

    suspend fun getPriceWithGreek(timestamp: Instant? = null): PriceWithGreeks =
        ContractManager.getPriceWithGreeks(this@Option, timestamp)

    /**
     * Double dispatch: the visitor's Option overload is chosen at compile time here.
     */
    override fun <R> visit(visitor: ContractVisitor<R>): R = visitor.visit(this)

    companion object {
        // The anchored regexes below check groups after capture, and the unanchored patterns are
        // spliced into the symbol regexes.
        private const val CCY_PATTERN = "[A-Z]{3}"
        private const val TRADING_CLASS_PATTERN = "[A-Z0-9]+"
        private val CCY_REGEX = Regex("^$CCY_PATTERN$")
        private val TRADING_CLASS_REGEX = Regex("^$TRADING_CLASS_PATTERN$")
        // Reuses the Index symbol pattern, which must provide the tickerSymbol and optional
        // currency groups read in parseIndexOption; unlike the stock form, any whitespace run is
        // accepted after OPT.
        private val indexOptionRegex = Regex(
            "^" + Index.indexSymbolRegEx.pattern.removeSuffix("$") +
                    "(?:/(?<tradingClass>$TRADING_CLASS_PATTERN))? OPT\\s+(?<expiration>\\d{4}-\\d{2}-\\d{2}) (?<right>[CP]) (?<strike>\\d+(?:\\.\\d+)?)$"
        )
        // Both anchors are stripped so the stock pattern can be embedded; it must define
        // tickerSymbol and may define currency.
        private val stockOptionSymbolRegEx = Regex(
            // Stock brick pattern without ^/$ anchors
            "^" + Stock.stockSymbolRegEx.pattern.removePrefix("^").removeSuffix("$") +
                    "(?:/(?<tradingClass>" + TRADING_CLASS_PATTERN + "))? OPT (?<expiration>\\d{4}-\\d{2}-\\d{2}) (?<right>[CP]) (?<strike>\\d+(?:\\.\\d+)?)$"
        )
        // Shape is "/ROOT[@CCY][/CLASS]/EXCHANGE:<month letter><4-digit year>/OPTCLASS OPT <date>
        // <C|P> <strike>"; strikes allow digits with an optional fraction and no sign.
        private val futureOptionSymbolRegEx = Regex(
            "^/(?<rootSymbol>[A-Z0-9]+(?:[.-][A-Z0-9]+)?)" +
                    "(?:@(?<currency>$CCY_PATTERN))?" +
                    "(?:/(?<tradingClass>[A-Z0-9]+(?:[.-][A-Z0-9]+)?))?" +
                    "/(?<exchange>[A-Z0-9]+(?:\\.[A-Z0-9]+)?)" +
                    ":(?<monthCode>[FGHJKMNQUVXZ])(?<year>\\d{4})" +
                    "/(?<optionTradingClass>$TRADING_CLASS_PATTERN) OPT (?<expiration>\\d{4}-\\d{2}-\\d{2}) (?<right>[CP]) (?<strike>\\d+(?:\\.\\d+)?)$"
        )

        // The first character selects the parser; an empty string yields null and goes to the
        // stock parser.
        fun fromSymbol(symbol: String): Option {
            return when (symbol.firstOrNull()) {
                '/' -> parseFutureOption(symbol)
                '@' -> parseIndexOption(symbol)
                else -> parseStockOption(symbol)
            }
        }

        private fun parseStockOption(symbol: String): Option {
            val match = stockOptionSymbolRegEx.matchEntire(symbol)
                ?: throw IllegalArgumentException("invalid stock option symbol: $symbol")

            val tickerSymbol = match.groups["tickerSymbol"]!!.value.uppercase(Locale.US)
            val currency = match.groups["currency"]?.value?.uppercase(Locale.US)
            // Currency must be three letters and not USD, because USD is the default filled in
            // when building the Stock.
            require(currency == null || CCY_REGEX.matches(currency)) {
                "invalid currency '$currency' in symbol: $symbol (expected ISO-4217 like EUR)"
            }
            require(currency == null || currency != "USD") {
                "currency must not be USD otherwise it should be omitted"
            }
            val tradingClass = match.groups["tradingClass"]?.value?.uppercase(Locale.US)
            require(tradingClass == null || TRADING_CLASS_REGEX.matches(tradingClass)) {
                "invalid tradingClass '$tradingClass' in symbol: $symbol"
            }
            // Rejecting a class equal to the ticker keeps one spelling per option, since the class
            // defaults to the ticker.
            require(tradingClass == null || tradingClass != tickerSymbol) {
                "trading class must differ from underlying symbol otherwise it should be omitted"
            }

            // Parsed with the same yyyy-MM-dd form the symbol getter writes.
            val expiration = match.groups["expiration"]!!.value.toLocalDate("yyyy-MM-dd")

            val right = match.groups["right"]!!.value.let {
                when (it) {
                    "P" -> Right.PUT
                    "C" -> Right.CALL
                    else -> throw IllegalArgumentException("invalid right '$it' in symbol: $symbol")
                }
            }

            val strike = match.groups["strike"]!!.value.toXBigNum()

            // Absent currency becomes USD, the counterpart of the USD check above.
            val stock = Stock(tickerSymbol, currency ?: "USD")
            return Option(stock, tradingClass ?: tickerSymbol, expiration, strike, right)
        }

        private fun parseIndexOption(symbol: String): Option {
            val match = indexOptionRegex.matchEntire(symbol)
                ?: throw IllegalArgumentException("invalid index option symbol: $symbol")

            val groups = match.groups
            val tickerSymbol = groups["tickerSymbol"]!!.value.uppercase(Locale.US)
            val currencyRaw = groups["currency"]?.value
            val tradingClassRaw = groups["tradingClass"]?.value
            // Blank captures are turned into null before validation, so an empty group counts as
            // omitted.
            val currency = currencyRaw?.trim()?.takeIf { it.isNotEmpty() }?.uppercase(Locale.US)
            val tradingClass = tradingClassRaw?.trim()?.takeIf { it.isNotEmpty() }?.uppercase(Locale.US)
            require(currency == null || CCY_REGEX.matches(currency)) {
                "invalid currency '$currency' in symbol: $symbol (expected ISO-4217 like EUR)"
            }
            require(tradingClass == null || TRADING_CLASS_REGEX.matches(tradingClass)) {
                "invalid tradingClass '$tradingClass' in symbol: $symbol"
            }
            require(currency == null || currency != "USD") {
                "currency must not be USD; omit it in symbol: $symbol"
            }
            require(tradingClass == null || tradingClass != tickerSymbol) {
                "trading class must differ from underlying symbol; omit it in symbol: $symbol"
            }

            val expiration = groups["expiration"]!!.value.toLocalDate("yyyy-MM-dd")
            val rightChar = groups["right"]!!.value
            val right = when (rightChar) {
                "C" -> Right.CALL
                "P" -> Right.PUT
                else -> throw IllegalArgumentException("invalid right in symbol: $symbol")
            }
            val strike = groups["strike"]!!.value.toXBigNum()

            // Same defaults as the stock path: USD currency and the ticker as trading class.
            val index = Index(tickerSymbol, currency ?: "USD")
            return Option(index, tradingClass ?: tickerSymbol, expiration, strike, right)
        }

        private fun parseFutureOption(symbol: String): Option {
            val match = futureOptionSymbolRegEx.matchEntire(symbol)
                ?: throw IllegalArgumentException("invalid future option symbol: $symbol")

            val groups = match.groups
            val rootSymbol = groups["rootSymbol"]!!.value
            // Unlike the other parsers, no case conversion or USD rejection happens here; the
            // regex already admits only upper-case letters.
            val currency = groups["currency"]?.value ?: "USD"
            val tradingClass = groups["tradingClass"]?.value ?: rootSymbol
            val exchange = groups["exchange"]!!.value
            // The regex limits this to one of the twelve futures month letters, which
            // Future.getMonth converts to a month.
            val monthCode = groups["monthCode"]!!.value.first()
            // Four digits are guaranteed by the regex, so toInt cannot fail.
            val year = groups["year"]!!.value.toInt()
            val optionTradingClass = groups["optionTradingClass"]!!.value
            val expiration = groups["expiration"]!!.value.toLocalDate("yyyy-MM-dd")

            val right = groups["right"]!!.value.let {
                when (it) {
                    "P" -> Right.PUT
                    "C" -> Right.CALL
                    else -> throw IllegalArgumentException("invalid right '$it' in symbol: $symbol")
                }
            }

            val strike = groups["strike"]!!.value.toXBigNum()

            val family = FutureFamily(
                rootSymbol = rootSymbol,
                tradingClass = tradingClass,
                exchange = Exchange(exchange),
                currency = currency
            )

            val month = Future.getMonth(monthCode)
            val underlyingFuture = Future(family, month, year)

            // The option's trading class comes from the segment after the futures contract, not
            // from the family's class.
            return Option(underlyingFuture, optionTradingClass, expiration, strike, right)
        }
    }
}
