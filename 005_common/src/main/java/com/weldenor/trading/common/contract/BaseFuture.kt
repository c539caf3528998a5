/*
 * Describes a futures root (root symbol, trading class, exchange and currency) that can be parsed
 * from a compact symbol string and printed back as one. fromSymbol matches the string against
 * futureSymbolRegex and fills in the omitted parts. The symbol getter rebuilds the string and
 * leaves out those same defaults. Each companion getter parses its literal anew on every access.
 * Contract lookups are passed on to ContractManager.
 */
package com.weldenor.trading.common.contract

import kotlinx.serialization.Serializable

@Serializable
data class BaseFuture(
    val rootSymbol: String,
    val tradingClass: String,
    @Serializable(with = ExchangeAsStringSerializer::class)
    val exchange: Exchange,
    val currency: String = "USD",
) {
    init {
        // The regex only admits A-Z and 0-9 in the root, so parsed symbols always pass this check.
        // Direct construction with a lowercase root throws IllegalArgumentException.
        require(rootSymbol == rootSymbol.uppercase()) { "Symbol must be uppercase" }
    }

    companion object {

        /**
         * Example: "/DAX@EUR/FDAX EUREX" yields root DAX, currency EUR, trading class FDAX and
         * exchange EUREX. The currency must be exactly three letters, and a single space must
         * precede the exchange.
         */
        internal val futureSymbolRegex =
            """^/(?<rootSymbol>[A-Z0-9]+)(@(?<currency>[A-Z]{3}))?(/(?<tradingClass>[A-Z0-9]+))? (?<exchange>[A-Z]+)$""".toRegex()

        fun fromSymbol(symbol: String): BaseFuture {
            // Input that does not match the whole pattern throws IllegalStateException.
            val match = checkNotNull(futureSymbolRegex.matchEntire(symbol)) {
                "Ungültiges Basis-Futuresymbol: $symbol"
            }
            val group = match.groups
            // The !! cannot fail here, because rootSymbol and exchange are mandatory groups in the
            // pattern.
            val rootSymbol = group["rootSymbol"]!!.value
            val currency = group["currency"]?.value ?: "USD"
            // A missing trading class falls back to the root, so "/ES CME" gives trading class ES
            // with currency USD.
            val tradingClass = group["tradingClass"]?.value ?: rootSymbol
            val exchange = group["exchange"]!!.value
            return BaseFuture(rootSymbol, tradingClass, Exchange(exchange), currency)
        }

        // STOCK FUTURES
        val ES get() = fromSymbol("/ES CME") // S&P 500
        val MES get() = fromSymbol("/MES CME")
        val NQ get() = fromSymbol("/NQ CME") // NASDAQ 100
        val MNQ get() = fromSymbol("/MNQ CME")
        val RTY get() = fromSymbol("/RTY CME") // Russell 2000
        val M2K get() = fromSymbol("/M2K CME")
        val YM get() = fromSymbol("/YM CBOT") // DOW JONES
        val MYM get() = fromSymbol("/MYM CBOT")
        val Z get() = fromSymbol("/Z@GBP ICEEU") // FTSE 100 @ GBP
        val ESTX50 get() = fromSymbol("/ESTX50@EUR/FSXE EUREX")
        val CAC40 get() = fromSymbol("/CAC40@EUR/MFC MONEP")
        val DAX get() = fromSymbol("/DAX@EUR/FDAX EUREX")
        val MINI_DAX get() = fromSymbol("/DAX@EUR/FDXM EUREX")
        val MICRO_DAX get() = fromSymbol("/DAX@EUR/FDXS EUREX")

        // METAL FUTURES
        val GC get() = fromSymbol("/GC COMEX") // 100 Ounces
        val SI get() = fromSymbol("/SI COMEX") // 5000 Ounces
        /**
         * Root SI with trading class SIL, distinct from SI, which uses trading class SI.
         */
        val SIL get() = fromSymbol("/SI/SIL COMEX") // 1000 Ounces
        val HG get() = fromSymbol("/HG COMEX")
        val PL get() = fromSymbol("/PL NYMEX")
        val PA get() = fromSymbol("/PA NYMEX")

        // AGRICULTURE
        val HE get() = fromSymbol("/HE CME") // Iowa Lean Hogs
        val GF get() = fromSymbol("/GF CME") // Feeder Cattle
        val LE get() = fromSymbol("/LE CME") // Live Cattle
        val ZC get() = fromSymbol("/ZC CBOT") // Corn
        val ZL get() = fromSymbol("/ZL CBOT") // Soybean Oil
        val ZM get() = fromSymbol("/ZM CBOT") // Soybean Meal
        val ZO get() = fromSymbol("/ZO CBOT") // Oat
        val ZR get() = fromSymbol("/ZR CBOT") // Rough Rice
        val ZS get() = fromSymbol("/ZS CBOT") // Soybean
        val ZW get() = fromSymbol("/ZW CBOT") // Wheat
        val CC get() = fromSymbol("/CC NYBOT") // Cocoa
        val CT get() = fromSymbol("/CT NYBOT") // Cotton
        val KC get() = fromSymbol("/KC NYBOT") // Coffee, "C" Contract
        val OJ get() = fromSymbol("/OJ NYBOT") // Frozen Concentrated Orange Juice
        val SB get() = fromSymbol("/SB NYBOT") // Sugar No. 11, World

        // ENERGY FUTURES
        val CL get() = fromSymbol("/CL NYMEX") // CRUDE OIL
        val HO get() = fromSymbol("/HO NYMEX") // Heizöl
        val NG get() = fromSymbol("/NG NYMEX") // Natural Gas
        val RB get() = fromSymbol("/RB NYMEX") // Gasoline

        // FOREX
        val _6A get() = fromSymbol("/AUD/6A CME")
        val _6B get() = fromSymbol("/GBP/6B CME")
        val _6C get() = fromSymbol("/CAD/6C CME")
        val _6E get() = fromSymbol("/EUR/6E CME")
        val _6S get() = fromSymbol("/CHF/6S CME")
        val _6J get() = fromSymbol("/JPY/6J CME")
    }

    /**
     * Inverse of fromSymbol: the currency is written only when it is not USD, and the trading
     * class only when it differs from the root. "/DAX@EUR/FDAX" is rebuilt fully, while "/ES"
     * drops both.
     */
    val symbol get() = buildString {
        append("/").append(rootSymbol)
        if (currency != "USD") {
            append("@").append(currency)
        }
        if (tradingClass != rootSymbol) {
            append("/").append(tradingClass)
        }
        append(" ").append(exchange)
    }

    override fun toString(): String {
        // The symbol string already ends with the exchange, so the exchange appears twice in this
        // output.
        return "BaseFuture(\"${symbol}\", \"${exchange}\")"
    }

    suspend fun getFutures() = ContractManager.getFutureContracts(this)

    @Deprecated("Use tradingClass instead", ReplaceWith("tradingClass"))
    suspend fun getTradingClasses() =
        getFutures().groupBy { it.tradingClass }.keys.sorted()
}
