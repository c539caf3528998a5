package com.weldenor.trading.common.contract

/**
 * One ranked hit from searching by symbol or name: a bare underlying with
 * its display name, kind and whether it has options.
 */
data class SearchHit(
    val underlying: Underlying,
    val name: String,
    val kind: Kind,
    val hasOptions: Boolean,
    val matchedOn: Match,
) {
    /**
     * Kind is descriptive only and plays no part in DISPLAY_ORDER.
     */
    enum class Kind { STOCK, ETF, INDEX, FUTURE }

    // Declaration order = ranking priority: an exact symbol beats a symbol
    // prefix beats a name match.
    enum class Match { SYMBOL_EXACT, SYMBOL_PREFIX, NAME }

    /**
     * Enum compareBy uses ordinal, so reordering Match constants changes ranking; equal match and
     * ticker keep their relative order only if the sort is stable.
     */
    companion object {
        /** Deterministic ranking: best match first, ticker as the tiebreak. */
        val DISPLAY_ORDER: Comparator<SearchHit> =
            compareBy<SearchHit> { it.matchedOn }.thenBy { it.underlying.tickerSymbol }
    }
}
