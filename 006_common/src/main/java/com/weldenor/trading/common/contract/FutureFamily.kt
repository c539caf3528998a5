package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.serialization.Serializable

/**
 * A *family* of futures sharing one root product code, currency, and exchange —
 * every monthly/quarterly expiry of that instrument class.
 *
 * It groups all currently-listed [com.weldenor.trading.common.contract.Future]
 * contracts ([getFutures]) and is deterministic — same identifiers in, same
 * family out.
 *
 * ### 1:1 with the exchange product code
 * `rootSymbol` IS the `tradingClass` — the exchange-assigned product code
 * shared by a class of instruments on one exchange (`ES`, `MES`, `6E`, `Z`, …).
 *
 * The symbol is the single source of truth, global and exchange-wide:
 * ```
 * /<rootSymbol>[@<currency>]/<exchange>
 *
 * /ES/CME          /MNQ/CME        /FDAX@EUR/EUREX   /FSXE@EUR/EUREX   /Z@GBP/ICEEU   /6E/CME
 * ```
 *
 * The `@CCY` denominator is emitted only for a non-USD currency; the bare form
 * implies USD. `/` is reserved and never appears inside a component.
 *
 * `FutureFamily` and [Future] form a two-tier hierarchy: the family owns the
 * shared identity (root/currency/exchange) and exposes future-specific behaviour
 * (fetching its listed futures, its contract multiplier). A family is anchored to
 * an [Exchange] but spans all of its expiries.
 */
@Serializable
data class FutureFamily(
    val rootSymbol: String,
    @Serializable(with = ExchangeAsStringSerializer::class) val exchange: Exchange,
    val currency: String = "USD",
) {
    init {
        // The case check runs before the regex check, so a lowercase root reports the uppercase
        // message rather than "invalid characters".
        require(rootSymbol == rootSymbol.uppercase()) {
            "rootSymbol must be uppercase [${context()}]"
        }
        // A value like "usd" fails here, and so does "EURO", since CCY_REGEX allows exactly three
        // letters.
        require(currency == currency.uppercase() && currency.matches(CCY_REGEX)) {
            "currency must be a 3-letter uppercase code [${context()}]"
        }
        require(rootSymbol.matches(ROOT_REGEX)) {
            "rootSymbol has invalid characters [${context()}]"
        }
        // Exchange names may contain one dot but never "/", which keeps the "/"-separated symbol
        // unambiguous.
        require(exchange.name.matches(EXCH_REGEX)) {
            "exchange has invalid characters [${context()}]"
        }
    }

    private fun context(): String =
        "rootSymbol='$rootSymbol', exchange='${exchange.name}', currency='$currency'"

    /**
     * Legacy constructor accepting a `tradingClass`. With the 1:1 key the trading
     * class IS the root symbol, so this only validates it equals [rootSymbol] and
     * delegates. New code should construct without `tradingClass`.
     */
    @Deprecated(
        message = "tradingClass ist das rootSymbol — Konstruktor ohne tradingClass verwenden",
        replaceWith = ReplaceWith("FutureFamily(rootSymbol, exchange, currency)"),
    )
    constructor(
        rootSymbol: String,
        tradingClass: String,
        exchange: Exchange,
        currency: String = "USD",
    ) : this(rootSymbol, exchange, currency) {
        // This check runs after the primary constructor's init, so an invalid root fails on format
        // before the equality check is reached.
        require(tradingClass == rootSymbol) {
            "tradingClass '$tradingClass' must equal rootSymbol '$rootSymbol' — " +
                "the root is the exchange's product code"
        }
    }

    /** Legacy accessor — the exchange product code, identical to [rootSymbol]. */
    @Deprecated(message = "tradingClass ist das rootSymbol", replaceWith = ReplaceWith("rootSymbol"))
    val tradingClass: String get() = rootSymbol

    /** Global, canonical family symbol: `/<rootSymbol>[@<ccy>]/<exchange>`. */
    val symbol: String get() = buildString {
        append("/").append(rootSymbol)
        // USD is the implied default, so it is never written. "/ES/CME" and FutureFamily("ES",
        // CME) round-trip through fromSymbol, and a EUR family becomes "/FDAX@EUR/EUREX".
        if (currency != "USD") append("@").append(currency)
        // This appends the Exchange itself, which relies on its toString producing the name that
        // EXCH_PATTERN accepts; otherwise fromSymbol could not parse the result.
        append("/").append(exchange)
    }

    /**
     * All currently-listed futures contracts in this family, fetched via
     * [ContractManager].
     */
    suspend fun getFutures(): List<Future> = ContractManager.getFutureContracts(this)

    /**
     * The contract multiplier of this family, fetched via [ContractManager].
     */
    suspend fun getMultiplier(): XBigNum = ContractManager.getFutureFamilyMultiplier(this)

    /**
     * The continuous future for this family, fetched via [ContractManager].
     */
    suspend fun getContinuousFuture(): Future = ContractManager.getContinuousFuture(this)

    companion object {
        // Lazy: each well-known family is only parsed on first access.
        val ES: FutureFamily by lazy { fromSymbol("/ES/CME") }
        val MES: FutureFamily by lazy { fromSymbol("/MES/CME") }
        val NQ: FutureFamily by lazy { fromSymbol("/NQ/CME") }
        val MNQ: FutureFamily by lazy { fromSymbol("/MNQ/CME") }
        val RTY: FutureFamily by lazy { fromSymbol("/RTY/CME") }
        val M2K: FutureFamily by lazy { fromSymbol("/M2K/CME") }
        val YM: FutureFamily by lazy { fromSymbol("/YM/CBOT") }
        val MYM: FutureFamily by lazy { fromSymbol("/MYM/CBOT") }
        val Z: FutureFamily by lazy { fromSymbol("/Z@GBP/ICEEU") }          // GBP-denominated
        val ESTX50: FutureFamily by lazy { fromSymbol("/FSXE@EUR/EUREX") }
        val CAC40: FutureFamily by lazy { fromSymbol("/FCE@EUR/MONEP") }     // MONEP, EUR
        val MINI_CAC40: FutureFamily by lazy { fromSymbol("/MFC@EUR/MONEP") }
        val DAX: FutureFamily by lazy { fromSymbol("/FDAX@EUR/EUREX") }
        val MINI_DAX: FutureFamily by lazy { fromSymbol("/FDXM@EUR/EUREX") }
        val MICRO_DAX: FutureFamily by lazy { fromSymbol("/FDXS@EUR/EUREX") }
        val GC: FutureFamily by lazy { fromSymbol("/GC/COMEX") }
        val SI: FutureFamily by lazy { fromSymbol("/SI/COMEX") }
        val SIL: FutureFamily by lazy { fromSymbol("/SIL/COMEX") }
        val HG: FutureFamily by lazy { fromSymbol("/HG/COMEX") }
        val PL: FutureFamily by lazy { fromSymbol("/PL/NYMEX") }
        val PA: FutureFamily by lazy { fromSymbol("/PA/NYMEX") }
        val HE: FutureFamily by lazy { fromSymbol("/HE/CME") }
        val GF: FutureFamily by lazy { fromSymbol("/GF/CME") }
        val LE: FutureFamily by lazy { fromSymbol("/LE/CME") }
        val ZC: FutureFamily by lazy { fromSymbol("/ZC/CBOT") }
        val ZL: FutureFamily by lazy { fromSymbol("/ZL/CBOT") }
        val ZM: FutureFamily by lazy { fromSymbol("/ZM/CBOT") }
        val ZO: FutureFamily by lazy { fromSymbol("/ZO/CBOT") }
        val ZR: FutureFamily by lazy { fromSymbol("/ZR/CBOT") }
        val ZS: FutureFamily by lazy { fromSymbol("/ZS/CBOT") }
        val ZW: FutureFamily by lazy { fromSymbol("/ZW/CBOT") }
        val CC: FutureFamily by lazy { fromSymbol("/CC/NYBOT") }
        val CT: FutureFamily by lazy { fromSymbol("/CT/NYBOT") }
        val KC: FutureFamily by lazy { fromSymbol("/KC/NYBOT") }
        val OJ: FutureFamily by lazy { fromSymbol("/OJ/NYBOT") }
        val SB: FutureFamily by lazy { fromSymbol("/SB/NYBOT") }
        val CL: FutureFamily by lazy { fromSymbol("/CL/NYMEX") }
        val HO: FutureFamily by lazy { fromSymbol("/HO/NYMEX") }
        val NG: FutureFamily by lazy { fromSymbol("/NG/NYMEX") }
        val RB: FutureFamily by lazy { fromSymbol("/RB/NYMEX") }
        val _6A: FutureFamily by lazy { fromSymbol("/6A/CME") }
        val _6B: FutureFamily by lazy { fromSymbol("/6B/CME") }
        val _6C: FutureFamily by lazy { fromSymbol("/6C/CME") }
        val _6E: FutureFamily by lazy { fromSymbol("/6E/CME") }
        val _6S: FutureFamily by lazy { fromSymbol("/6S/CME") }
        val _6J: FutureFamily by lazy { fromSymbol("/6J/CME") }
        val _6N: FutureFamily by lazy { fromSymbol("/6N/CME") }

        // Named captures: rootSymbol (or tradingClass), optional currency, exchange.
        // tradingClass is accepted for the legacy three-part form.
        private const val ROOT_PATTERN = "[A-Z0-9]+(?:[.-][A-Z0-9]+)?"
        private const val CCY_PATTERN = "[A-Z]{3}"
        private const val EXCH_PATTERN = "[A-Z0-9]+(?:\\.[A-Z0-9]+)?"

        // Discoverable pattern components.
        const val FAMILY_PATTERN =
            "/(?<rootSymbol>$ROOT_PATTERN)(?:@(?<currency>$CCY_PATTERN))?(?:/(?<tradingClass>$ROOT_PATTERN))?/(?<exchange>$EXCH_PATTERN)"

        private val CCY_REGEX = Regex("^$CCY_PATTERN$")
        private val ROOT_REGEX = Regex("^$ROOT_PATTERN$")
        private val EXCH_REGEX = Regex("^$EXCH_PATTERN$")
        internal val futureSymbolRegex = Regex("^$FAMILY_PATTERN$")

        /**
         * Rebuild a [FutureFamily] from its canonical [symbol]:
         * `/<rootSymbol>[@<ccy>]/<exchange>`. A bare form defaults to USD; a legacy
         * `/<rootSymbol>/<tradingClass>/<exchange>` form still parses (the
         * tradingClass is taken as `rootSymbol`).
         */
        fun fromSymbol(symbol: String): FutureFamily {
            // matchEntire requires the whole string to match, so trailing or leading text such as
            // "/ES/CME " is rejected rather than partially parsed.
            val m = futureSymbolRegex.matchEntire(symbol)
                ?: throw IllegalArgumentException("invalid future family symbol: $symbol")
            val g = m.groups
            return FutureFamily(
                rootSymbol = rootFrom(g),
                exchange   = Exchange(g["exchange"]!!.value),
                currency   = g["currency"]?.value ?: "USD",
            )
        }

        internal fun rootFrom(g: MatchGroupCollection): String =
            g["tradingClass"]?.value ?: g["rootSymbol"]!!.value
    }
}
