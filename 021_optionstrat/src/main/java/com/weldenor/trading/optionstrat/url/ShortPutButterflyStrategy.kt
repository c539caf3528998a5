/*
 * Recognizes two short puts around one long put with matching sizes, and reports them as a
 * three-leg butterfly under the "short-put-butterfly" URL path. The companion's leg counts say
 * which legs detect expects, and detect returns null for any shape it rejects.
 */
package com.weldenor.trading.optionstrat.url

data class ShortPutButterflyStrategy(
    val lowerShortLeg: OsOptionLeg,
    val longLeg: OsOptionLeg,
    val upperShortLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath: String = "short-put-butterfly"

    override val legs get() = listOf(lowerShortLeg, longLeg, upperShortLeg)

    companion object : StrategyFactory {
        override val shortPutLegs: Int = 2

        override val longPutLegs: Int = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // Sorting by strike makes index 0 the lower short and index 1 the upper; fewer than
            // two shorts makes the indexing throw.
            val shorts = shortPuts.sortedBy { it.option.strike }
            val lowerShort = shorts[0]
            val upperShort = shorts[1]
            val longLeg = longPuts.single()

            // The long strike must lie strictly between the two short strikes.
            if (longLeg.option.strike <= lowerShort.option.strike) return null
            if (longLeg.option.strike >= upperShort.option.strike) return null
            // A lower short of size -3 has abs 3, so the long must be 6.
            if (longLeg.size != lowerShort.size.abs() * 2) return null
            if (lowerShort.size != upperShort.size) return null

            // The lower gap may not exceed the upper one: strikes 95/100/110 give 5 and 10 and
            // pass, while 85/100/110 give 15 and 10 and return null.
            val dist1 = longLeg.option.strike - lowerShort.option.strike
            val dist2 = upperShort.option.strike - longLeg.option.strike
            if (dist1 > dist2) return null

            return ShortPutButterflyStrategy(lowerShort, longLeg, upperShort)
        }
    }
}
