package com.weldenor.trading.optionstrat.http

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.optionstrat.url.OptionStratLegParser
import com.weldenor.trading.optionstrat.url.OptionStratUrlParser
import com.weldenor.trading.optionstrat.url.OsLeg
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Parsing der HTML-Seite einer geteilten OptionStrat-Strategie in eine [GeteilteStrategie].
 * Reine String-Verarbeitung.
 *
 * Der geteilte Zustand liegt als JSON im Skript
 * `<script id="__NEXT_DATA__" type="application/json">...</script>` unter
 * `props.pageProps.savedStrategy = { name, strategy: { symbol, items: [ {symbol, quantity, basis,
 * close, enabled} ] } }`. Jedes Item wird im Format `SYMBOLx<menge>@<basis>` an
 * [OptionStratLegParser] übergeben.
 */
object SharedStrategyParser {

    /** Eine geteilte OptionStrat-Strategie mit ihren [legs]; das Underlying wird für alle Legs verwendet. */
    data class GeteilteStrategie(
        val name: String?,
        val underlying: Underlying,
        val legs: List<GeteiltesLeg>,
    ) {
        /** Nur die aktiven, nicht geschlossenen Legs. */
        val offeneLegs: List<OsLeg> get() = legs.filter { it.offen }.map { it.leg }
    }

    /**
     * Ein rekonstruiertes Strategie-Leg mit seinem Schlusspreis ([close], `null` wenn noch offen) und dem
     * OptionStrat-`enabled`-Flag ([aktiv]). Pausierte oder geschlossene Legs gelten nicht als offen.
     */
    data class GeteiltesLeg(
        val leg: OsLeg,
        val close: XBigNum?,
        val aktiv: Boolean = true,
    ) {
        /** Offen = aktiviert und noch nicht geschlossen. */
        val offen: Boolean get() = aktiv && close == null
    }

    /**
     * Parst die rohe Seiten-HTML einer geteilten Strategie. Wirft [IllegalArgumentException], wenn
     * kein `__NEXT_DATA__`, keine `savedStrategy`, keine `strategy` oder keine Items vorhanden sind.
     */
    fun parse(html: String): GeteilteStrategie {
        // Group 1 is the raw script body; a page without this exact tag and attribute order fails
        // here.
        val nextData = NEXT_DATA_MUSTER.find(html)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("Kein __NEXT_DATA__-Script im HTML")
        // Each missing level yields null via safe calls and ends in the same exception, so a shape
        // change reports as missing savedStrategy.
        val savedStrategy = json.parseToJsonElement(nextData).jsonObject["props"]?.jsonObject
            ?.get("pageProps")?.jsonObject
            ?.get("savedStrategy")?.jsonObject
            ?: throw IllegalArgumentException("Keine savedStrategy im __NEXT_DATA__")
        // Missing symbol or items, or a non-integer quantity, fails decoding with a serialization
        // exception, not IllegalArgumentException.
        val strategie = json.decodeFromJsonElement(
            Strategy.serializer(),
            savedStrategy["strategy"]
                ?: throw IllegalArgumentException("savedStrategy ohne strategy"),
        )
        // An empty items list would otherwise produce a strategy with no legs.
        require(strategie.items.isNotEmpty()) { "Geteilte Strategie ohne Items" }

        // The strategy symbol sets the underlying for every leg, whatever each item's own symbol
        // says.
        val underlying = OptionStratUrlParser.parseUnderlying(strategie.symbol)
        // A missing or JSON null name gives null rather than failing.
        val name = savedStrategy["name"]?.jsonPrimitive?.contentOrNull
        return GeteilteStrategie(
            name = name,
            underlying = underlying,
            legs = strategie.items.map { it.leg(underlying) },
        )
    }

    /** Ein Strategie-Item der geteilten Strategie. */
    @Serializable
    private data class Item(
        val symbol: String,
        val quantity: Int,
        val basis: XBigNum,
        val close: XBigNum? = null,
        val enabled: Boolean = true,
    )

    /** Baut aus dem Item den String `SYMBOLx<menge>@<basis>` und parst ihn zum Leg. */
    private fun Item.leg(underlying: Underlying): GeteiltesLeg =
        GeteiltesLeg(OptionStratLegParser.parseLeg("${symbol}x$quantity@$basis", underlying), close, enabled)

    @Serializable
    private data class Strategy(val symbol: String, val items: List<Item>)

    /**
     * Lazy match stops at the first closing script tag, so later scripts on the page are not
     * swallowed into the JSON.
     */
    private val NEXT_DATA_MUSTER =
        """<script id="__NEXT_DATA__" type="application/json">([\s\S]*?)</script>""".toRegex()
    /**
     * The page JSON carries many fields beyond those modelled; without ignoreUnknownKeys decoding
     * Strategy or Item would fail on them.
     */
    private val json = Json { ignoreUnknownKeys = true }
}
