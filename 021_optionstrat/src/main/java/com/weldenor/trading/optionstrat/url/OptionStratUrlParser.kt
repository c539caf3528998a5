/*
 * Parses a resolved OptionStrat build URL into a strategy path, an underlying and its legs. parse
 * matches the whole trimmed URL and decodes the underlying segment for parseUnderlying. It then
 * gives each comma-separated leg piece, together with that underlying, to OptionStratLegParser.
 * parseUnderlying tries a future pattern first, then a fixed set of index symbols, and otherwise
 * falls back to Underlying.fromSymbol. A URL that does not match, an unknown future root or a URL
 * with no legs throws IllegalArgumentException.
 */
package com.weldenor.trading.optionstrat.url

import com.weldenor.trading.common.contract.Future
import com.weldenor.trading.common.contract.FutureFamily
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Underlying
import kotlinx.datetime.Month

/** Zerteilt eine aufgelöste OptionStrat-Build-URL in Strategie, Basiswert und Legs. */
object OptionStratUrlParser {

    data class GeparsteUrl(
        val strategiePfad: String,
        val underlying: Underlying,
        val legs: List<OsLeg>,
    )

    // .../build/{strategy}/{underlying}/{legs} — mit optionalem Trailing-Slash, Query oder Fragment.
    private val URL_MUSTER = Regex(
        """^https?://(?:www\.)?optionstrat\.com/build/([a-z0-9-]+)/([^/]+)/([^/?#]+)/?(?:[?#].*)?$""",
    )

    // Root + Monatscode + zweistellige Jahreszahl, z.B. /ESU26.
    private val FUTURE_SEGMENT = Regex("""^/([A-Z0-9]+?)([FGHJKMNQUVXZ])(\d{2})$""")

    /**
     * A code letter's position gives the month index: F at 0 gives Month.entries[0], JANUARY, and
     * U at 8 gives SEPTEMBER.
     */
    private const val MONATS_CODES = "FGHJKMNQUVXZ"

    // Segmente, die als Index statt über Underlying.fromSymbol gelesen werden.
    private val INDEX_SYMBOLE = setOf("SPX", "RUT", "VIX", "NDX", "XSP", "DJX", "OEX", "XND")

    /** Bekannte Future-Familien nach Root-Symbol, z.B. «ES» → ES. */
    private val FAMILIEN_NACH_ROOT: Map<String, FutureFamily> by lazy {
        // The map is keyed by rootSymbol and built on first use. Only the families listed here are
        // recognised, so any other future root throws in parseUnderlying.
        listOf(
            FutureFamily.ES, FutureFamily.MES, FutureFamily.NQ, FutureFamily.MNQ,
            FutureFamily.RTY, FutureFamily.M2K, FutureFamily.YM, FutureFamily.MYM,
            FutureFamily.Z, FutureFamily.ESTX50, FutureFamily.CAC40,
            FutureFamily.MINI_CAC40, FutureFamily.DAX, FutureFamily.MINI_DAX,
            FutureFamily.MICRO_DAX,
            FutureFamily.GC, FutureFamily.SI, FutureFamily.SIL, FutureFamily.HG,
            FutureFamily.PL, FutureFamily.PA,
            FutureFamily.HE, FutureFamily.GF, FutureFamily.LE,
            FutureFamily.ZC, FutureFamily.ZL, FutureFamily.ZM, FutureFamily.ZO,
            FutureFamily.ZR, FutureFamily.ZS, FutureFamily.ZW,
            FutureFamily.CC, FutureFamily.CT, FutureFamily.KC, FutureFamily.OJ, FutureFamily.SB,
            FutureFamily.CL, FutureFamily.HO, FutureFamily.NG, FutureFamily.RB,
            FutureFamily._6A, FutureFamily._6B, FutureFamily._6C,
            FutureFamily._6E, FutureFamily._6S, FutureFamily._6J, FutureFamily._6N,
        ).associateBy { it.rootSymbol }
    }

    fun parse(url: String): GeparsteUrl {
        // The pattern needs http or https and the optionstrat.com host, so short links are
        // rejected here.
        val treffer = URL_MUSTER.matchEntire(url.trim())
            ?: throw IllegalArgumentException("Keine OptionStrat-Build-URL: «$url» (Shortlinks löst der HTTP-Resolver auf)")
        val (strategie, underlyingSegment, legTeil) = treffer.destructured

        // The URL pattern allows no literal slash in this segment, so a future such as /ESU26 can
        // only reach FUTURE_SEGMENT through this decoding step.
        val underlying = parseUnderlying(underlyingSegment.urlDecoded())
        // Blank pieces from doubled or trailing commas are dropped, so "a,,b," yields two legs.
        val legs = legTeil.split(",")
            .filter { it.isNotBlank() }
            .map { OptionStratLegParser.parseLeg(it, underlying) }
        // This catches a leg part made only of commas, which leaves nothing after filtering.
        if (legs.isEmpty()) throw IllegalArgumentException("Build-URL ohne Legs: «$url»")

        return GeparsteUrl(strategie, underlying, legs)
    }

    /** `/ESU26` → Future(ES, SEP, 2026); `SPX` → Index(SPX); sonst Underlying.fromSymbol. */
    internal fun parseUnderlying(segment: String): Underlying {
        val futureTreffer = FUTURE_SEGMENT.matchEntire(segment)
        if (futureTreffer != null) {
            // For /ESU26 this gives root ES, code U and year 26, which becomes Future(ES,
            // SEPTEMBER, 2026).
            val (root, monatsCode, jahr) = futureTreffer.destructured
            val familie = FAMILIEN_NACH_ROOT[root]
                ?: throw IllegalArgumentException("Unbekannte Future-Familie: «$root» (aus «$segment»)")
            // The two-digit year always maps into 2000 to 2099.
            return Future(familie, Month.entries[MONATS_CODES.indexOf(monatsCode[0])], 2000 + jahr.toInt())
        }
        // This is an exact, case-sensitive set lookup made before the generic symbol lookup.
        if (segment in INDEX_SYMBOLE) return Index(segment)
        return Underlying.fromSymbol(segment)
    }
}
