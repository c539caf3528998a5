/*
 * Recognises an inverse call broken wing: two short calls around one long call. The long leg is
 * twice the size of either short leg, and the upper wing is wider than the lower one. detect sorts
 * the short calls by strike to find the wings, then checks strikes, sizes and wing widths in turn,
 * returning null at the first mismatch.
 */
package com.weldenor.trading.optionstrat.url

data class InverseCallBrokenWingStrategy(
    val lowerShortLeg: OsOptionLeg,
    val longLeg: OsOptionLeg,
    val upperShortLeg: OsOptionLeg,
) : Strategy() {
    override val legs: List<OsOptionLeg>
        get() = listOf(lowerShortLeg, longLeg, upperShortLeg)

    override val urlPath: String = "inverse-call-broken-wing"

    companion object : StrategyFactory {
        override val longCallLegs = 1
        override val shortCallLegs = 2

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // Short call legs strikes ordered
            val sortedShortCalls = shortCalls.sortedBy { it.option.strike }
            // Indexing throws if fewer than two short calls arrive; any calls beyond the first two
            // by strike are ignored.
            val lowerShortLeg = sortedShortCalls[0]
            val upperShortLeg = sortedShortCalls[1]

            // One long call leg
            val longLeg = longCalls.single()

            // Strike prices ok
            if (longLeg.option.strike <= lowerShortLeg.option.strike) return null
            if (longLeg.option.strike >= upperShortLeg.option.strike) return null

            // Size ok
            if (longLeg.size != lowerShortLeg.size.abs() * 2) return null
            // If each short size is -1, abs gives 1, so the long leg must have size 2, and both
            // shorts must carry the same size.
            if (lowerShortLeg.size != upperShortLeg.size) return null

            // Wing size ok
            val lowerStrikeDelta = longLeg.option.strike - lowerShortLeg.option.strike
            val upperStrikeDelta = upperShortLeg.option.strike - longLeg.option.strike
            // Strikes 100/105/115 give deltas 5 and 10 and pass; 100/105/110 give equal deltas and
            // are rejected.
            if (upperStrikeDelta <= lowerStrikeDelta) return null

            return InverseCallBrokenWingStrategy(lowerShortLeg, longLeg, upperShortLeg)
        }
    }
}
