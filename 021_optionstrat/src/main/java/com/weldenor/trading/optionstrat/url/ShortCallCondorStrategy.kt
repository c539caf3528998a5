/*
 * Recognises a short call condor from two long and two short calls. The companion's detect sorts
 * each side by strike and checks the short-long-long-short strike order. It then returns a
 * ShortCallCondorStrategy whose legs list follows that order, or null.
 */
package com.weldenor.trading.optionstrat.url

data class ShortCallCondorStrategy(
    val lowerShortCallLeg: OsOptionLeg,
    val lowerLongCallLeg: OsOptionLeg,
    val upperLongCallLeg: OsOptionLeg,
    val upperShortCallLeg: OsOptionLeg,
) : Strategy() {
    override val legs: List<OsOptionLeg>
        get() = listOf(lowerShortCallLeg, lowerLongCallLeg, upperLongCallLeg, upperShortCallLeg)
    override val urlPath: String = "short-call-condor"

    companion object : StrategyFactory {
        override val longCallLegs: Int = 2
        override val shortCallLegs: Int = 2

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // Sorting makes index 0 the lower and index 1 the upper leg of each side. Indexing
            // throws if a list has fewer than two legs, and legs past the second are ignored.
            val sortedLongCalls = longCalls.sortedBy { it.option.strike }
            val sortedShortCalls = shortCalls.sortedBy { it.option.strike }

            val lowerLongCall = sortedLongCalls[0]
            val upperLongCall = sortedLongCalls[1]

            val lowerShortCall = sortedShortCalls[0]
            val upperShortCall = sortedShortCalls[1]

            // Strikes must be strictly increasing: short < long < long < short
            if (lowerShortCall.option.strike >= lowerLongCall.option.strike) return null
            if (lowerLongCall.option.strike >= upperLongCall.option.strike) return null
            // Example: shorts at 100 and 130 with longs at 110 and 120 pass all three checks. A
            // short at 115 above the 110 long, or any equal strikes, returns null.
            if (upperLongCall.option.strike >= upperShortCall.option.strike) return null
            return ShortCallCondorStrategy(
                lowerShortCall,
                lowerLongCall,
                upperLongCall,
                upperShortCall,
            )
        }
    }
}
