/*
 * Describes a futures family by root symbol, trading class, exchange and currency. Every field is
 * checked on construction against the same sub-patterns that make up FAMILY_PATTERN. The symbol
 * property renders a compact string that omits default parts, and fromSymbol parses that string
 * format and restores the defaults. Contract lookups are passed on to ContractManager. The
 * companion also holds predefined families, each parsed lazily from a literal symbol.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class FutureFamily(
    val rootSymbol: String,
    val tradingClass: String,
    @Serializable(with = ExchangeAsStringSerializer::class)
    val exchange: Exchange,
    val currency: String = "USD"
) {
    /**
     * Every construction path runs these checks, including the primary constructor, copy,
     * deserialization and fromSymbol. Any failure throws IllegalArgumentException with all four
     * field values attached.
     */
    init {
        // Uppercasing with Locale.US keeps the check independent of the default locale, whose case
        // rules can map letters differently.
        require(rootSymbol == rootSymbol.uppercase(Locale.US)) {
            "rootSymbol must be uppercase [${context()}]"
        }
        require(tradingClass == tradingClass.uppercase(Locale.US)) {
            "tradingClass must be uppercase [${context()}]"
        }
        // The currency must be exactly three letters A to Z, so lowercase or longer codes are
        // rejected.
        require(currency == currency.uppercase(Locale.US) && CCY_REGEX.matches(currency)) {
            "currency must be a 3-letter uppercase code [${context()}]"
        }
        require(ROOT_REGEX.matches(rootSymbol)) {
            "rootSymbol has invalid characters [${context()}]"
        }
        require(ROOT_REGEX.matches(tradingClass)) {
            "tradingClass has invalid characters [${context()}]"
        }
        // Only the exchange's name is validated here, not the Exchange object as a whole.
        require(EXCH_REGEX.matches(exchange.name)) {
            "exchange has invalid characters [${context()}]"
        }
    }

    /**
     * USD is left out, and so is a trading class equal to the root, matching the defaults in
     * fromSymbol. For example, root DAX, currency EUR and trading class FDXM on EUREX give
     * "/DAX@EUR/FDXM/" followed by the exchange's string form.
     */
    val symbol: String get() = buildString {
        append("/").append(rootSymbol)
        if (currency != "USD") append("@").append(currency)
        if (tradingClass != rootSymbol) append("/").append(tradingClass)
        append("/").append(exchange)
    }

    /**
     * A null result is whatever ContractManager returns for this family and is passed through
     * unchanged.
     */
    suspend fun getFutures(): List<Future>? {
        return ContractManager.getFutureContracts(this)
    }

    suspend fun getMultiplier(): XBigNum? {
        return ContractManager.getFutureFamilyMultiplier(this)
    }

    suspend fun getContinuousFuture(): Future? {
        return ContractManager.getContinuousFuture(this)
    }

    /**
     * This is used only inside the require messages, and it reads exchange.name rather than the
     * exchange's string form.
     */
    private fun context(): String =
        "rootSymbol='$rootSymbol', tradingClass='$tradingClass', exchange='${exchange.name}', currency='$currency'"

    companion object {
        /**
         * Allows one run of letters and digits, optionally followed by a single '.' or '-' and
         * another run, so "AB-12" matches but "A--B" does not.
         */
        private const val ROOT_PATTERN = "[A-Z0-9]+(?:[.-][A-Z0-9]+)?"
        private const val CCY_PATTERN = "[A-Z]{3}"
        /**
         * Unlike the root pattern, an exchange may only use '.' as its separator.
         */
        private const val EXCH_PATTERN = "[A-Z0-9]+(?:\\.[A-Z0-9]+)?"

        /**
         * For "/SI/COMEX", the optional trading-class group first takes COMEX. Then no "/exchange"
         * is left to match, so the regex backtracks and treats COMEX as the exchange. With two
         * segments, that leaves the trading class absent.
         */
        const val FAMILY_PATTERN =
            "/(?<rootSymbol>$ROOT_PATTERN)(?:@(?<currency>$CCY_PATTERN))?(?:/(?<tradingClass>$ROOT_PATTERN))?/(?<exchange>$EXCH_PATTERN)"

        private val CCY_REGEX = Regex("^$CCY_PATTERN$")
        private val ROOT_REGEX = Regex("^$ROOT_PATTERN$")
        private val EXCH_REGEX = Regex("^$EXCH_PATTERN$")
        /**
         * This is internal, so other code in the module can reuse the same whole-symbol grammar.
         */
        internal val futureSymbolRegex = Regex("^$FAMILY_PATTERN$")

        /**
         * A symbol that does not match throws IllegalArgumentException. The root and exchange
         * groups are mandatory in the pattern, so the non-null assertions on them hold once a
         * match succeeds.
         */
        fun fromSymbol(symbol: String): FutureFamily {
            val m = futureSymbolRegex.matchEntire(symbol)
                ?: throw IllegalArgumentException("invalid future family symbol: $symbol")
            val root = m.groups["rootSymbol"]!!.value
            val ccy = m.groups["currency"]?.value ?: "USD"
            val tc = m.groups["tradingClass"]?.value ?: root
            val exch = m.groups["exchange"]!!.value
            return FutureFamily(root, tc, Exchange(exch), ccy)
        }

        // ===================== CME Equity Index Futures =====================

        val ES by lazy { fromSymbol("/ES/CME") }
        /**
         * Each lazy family is parsed and validated only on first access, so a malformed literal
         * would throw at that point rather than at class load.
         */
        val MES by lazy { fromSymbol("/MES/CME") }
        val NQ by lazy { fromSymbol("/NQ/CME") }
        val MNQ by lazy { fromSymbol("/MNQ/CME") }
        val RTY by lazy { fromSymbol("/RTY/CME") }
        val M2K by lazy { fromSymbol("/M2K/CME") }

        // ===================== CBOT Equity Index Futures =====================

        val YM by lazy { fromSymbol("/YM/CBOT") }
        val MYM by lazy { fromSymbol("/MYM/CBOT") }

        // ===================== ICEEU International Equity Index Futures =====================

        val Z by lazy { fromSymbol("/Z@GBP/ICEEU") }

        // ===================== Eurex International Equity Index Futures =====================

        val ESTX50 by lazy { fromSymbol("/ESTX50@EUR/FSXE/EUREX") }

        // ===================== Monep International Equity Index Futures =====================

        val CAC40 by lazy { fromSymbol("/CAC40@EUR/FCE/MONEP") }
        /**
         * This shares its root and currency with CAC40 and differs only by trading class, so its
         * symbol keeps the MFC segment.
         */
        val MINI_CAC40 by lazy { fromSymbol("/CAC40@EUR/MFC/MONEP") }

        // ===================== Eurex International Equity Index Futures =====================

        val DAX by lazy { fromSymbol("/DAX@EUR/FDAX/EUREX") }
        val MINI_DAX by lazy { fromSymbol("/DAX@EUR/FDXM/EUREX") }
        val MICRO_DAX by lazy { fromSymbol("/DAX@EUR/FDXS/EUREX") }

        // ===================== COMEX Metal Futures =====================

        val GC by lazy { fromSymbol("/GC/COMEX") }
        val SI by lazy { fromSymbol("/SI/COMEX") }
        /**
         * The root is SI with trading class SIL, so the symbol keeps "/SIL", while plain SI omits
         * the matching segment.
         */
        val SIL by lazy { fromSymbol("/SI/SIL/COMEX") }
        val HG by lazy { fromSymbol("/HG/COMEX") }

        // ===================== NYMEX Metal Futures =====================

        val PL by lazy { fromSymbol("/PL/NYMEX") }
        val PA by lazy { fromSymbol("/PA/NYMEX") }

        // ===================== CME Animal Futures =====================

        val HE by lazy { fromSymbol("/HE/CME") }
        val GF by lazy { fromSymbol("/GF/CME") }
        val LE by lazy { fromSymbol("/LE/CME") }

        // ===================== CBOT Agricultural Futures =====================

        val ZC by lazy { fromSymbol("/ZC/CBOT") }
        val ZL by lazy { fromSymbol("/ZL/CBOT") }
        val ZM by lazy { fromSymbol("/ZM/CBOT") }
        val ZO by lazy { fromSymbol("/ZO/CBOT") }
        val ZR by lazy { fromSymbol("/ZR/CBOT") }
        val ZS by lazy { fromSymbol("/ZS/CBOT") }
        val ZW by lazy { fromSymbol("/ZW/CBOT") }

        // ===================== NYBOT Soft Futures =====================

        val CC by lazy { fromSymbol("/CC/NYBOT") }
        val CT by lazy { fromSymbol("/CT/NYBOT") }
        val KC by lazy { fromSymbol("/KC/NYBOT") }
        val OJ by lazy { fromSymbol("/OJ/NYBOT") }
        val SB by lazy { fromSymbol("/SB/NYBOT") }

        // ===================== NYMEX Fuel Futures =====================

        val CL by lazy { fromSymbol("/CL/NYMEX") }
        val HO by lazy { fromSymbol("/HO/NYMEX") }
        val NG by lazy { fromSymbol("/NG/NYMEX") }
        val RB by lazy { fromSymbol("/RB/NYMEX") }

        // ===================== CME Foreign Exchange Futures =====================

        val `_6A` by lazy { fromSymbol("/6A/CME") }
        /**
         * These names use backticks and a leading underscore because a Kotlin identifier cannot
         * start with a digit.
         */
        val `_6B` by lazy { fromSymbol("/6B/CME") }
        val `_6C` by lazy { fromSymbol("/6C/CME") }
        val `_6E` by lazy { fromSymbol("/6E/CME") }
        val `_6S` by lazy { fromSymbol("/6S/CME") }
        val `_6J` by lazy { fromSymbol("/6J/CME") }
        val `_6N` by lazy { fromSymbol("/6N/CME") }
    }
}
