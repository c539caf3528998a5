/*
 * Checks whether a set of put legs has one fixed three-leg shape and, if so, wraps them in a
 * strategy whose legs run lower long, short, upper long. detect reads only the put lists and
 * ignores the calls and underlying. It returns null at the first check that fails.
 */
package com.weldenor.trading.optionstrat.url

data class PutBrokenWingStrategy(
    val lowerLongLeg: OsOptionLeg,
    val shortLeg: OsOptionLeg,
    val upperLongLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath get() = "put-broken-wing"

    companion object : StrategyFactory {
        override val longPutLegs = 2
        override val shortPutLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>, shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>, shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>, shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // Sorting by strike makes index 0 the lower wing and index 1 the upper wing; fewer
            // than two long puts would throw here.
            val sortedLongs = longPuts.sortedBy { it.option.strike }
            val lowerLong = sortedLongs[0]
            val upperLong = sortedLongs[1]
            val leg = shortPuts.single()

            // leg strike must be between the two longs
            if (leg.option.strike <= lowerLong.option.strike) return null
            if (leg.option.strike >= upperLong.option.strike) return null

            // short = 2x lower long, both longs same size
            if (leg.size.abs() != lowerLong.size * 2) return null
            if (lowerLong.size != upperLong.size) return null

            // wider wing below the short
            val lowerDist = leg.option.strike - lowerLong.option.strike
            val upperDist = upperLong.option.strike - leg.option.strike
            // Example: strikes 90, 100 and 105 give 10 against 5, which passes; equal widths are
            // rejected.
            if (lowerDist <= upperDist) return null

            return PutBrokenWingStrategy(lowerLong, leg, upperLong)
        }
    }

    override val legs get() = listOf(lowerLongLeg, shortLeg, upperLongLeg)
}
