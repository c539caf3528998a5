/*
 * Recognises a call broken-wing butterfly among grouped legs: detect reads only the call lists and
 * returns the strategy, with legs ordered from low strike to high, or null if any shape check
 * fails.
 */
package com.weldenor.trading.optionstrat.url

data class CallBrokenWingStrategy(
    val lowerLongLeg: OsOptionLeg,
    val shortLeg: OsOptionLeg,
    val upperLongLeg: OsOptionLeg
) : Strategy() {
    override val urlPath = "call-broken-wing"
    override val legs get() = listOf(lowerLongLeg, shortLeg, upperLongLeg)

    companion object : StrategyFactory {
        override val longCallLegs = 2
        override val shortCallLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            val (lower, upper) = longCalls.sortedBy { it.option.strike }
            val leg = shortCalls.single()

            if (leg.option.strike <= lower.option.strike) return null
            if (leg.option.strike >= upper.option.strike) return null
            // Short size is compared by magnitude: one long call at each wing needs a short size
            // of -2.
            if (leg.size.abs() != lower.size * 2) return null
            if (lower.size != upper.size) return null

            val lowerSpread = leg.option.strike - lower.option.strike
            val upperSpread = upper.option.strike - leg.option.strike

            // The upper wing must be strictly wider, e.g. strikes 100/105/115 give spreads 5 and
            // 10; equal spreads are rejected.
            if (upperSpread <= lowerSpread) return null

            return CallBrokenWingStrategy(lower, leg, upper)
        }
    }
}
