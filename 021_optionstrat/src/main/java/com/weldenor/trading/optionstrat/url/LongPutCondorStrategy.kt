package com.weldenor.trading.optionstrat.url

/**
 * An OptionStrat long put condor options position.
 * @param lowerLongPutLeg The lowest long put leg.
 * @param lowerShortPutLeg The lower short put leg.
 * @param upperShortPutLeg The upper short put leg.
 * @param upperLongPutLeg The highest long put leg.
 */
data class LongPutCondorStrategy(
    val lowerLongPutLeg: OsOptionLeg,
    val lowerShortPutLeg: OsOptionLeg,
    val upperShortPutLeg: OsOptionLeg,
    val upperLongPutLeg: OsOptionLeg,
) : Strategy() {

    override val legs: List<OsOptionLeg>
        get() = listOf(
            lowerLongPutLeg,
            lowerShortPutLeg,
            upperShortPutLeg,
            upperLongPutLeg,
        )

    override val urlPath: String = "long-put-condor"

    /**
     * The factory singleton for [LongPutCondorStrategy].
     */
    companion object: StrategyFactory {
        override val longPutLegs: Int = 2
        override val shortPutLegs: Int = 2

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // Puts are sorted by strike so index 0 is the lowest and index 1 the highest; with
            // exactly two long and two short puts, e.g. longs 90 and 110 and shorts 95 and 105
            // give 90 < 95 < 105 < 110.
            val sortedPuts: List<OsOptionLeg> = longPuts.sortedBy { it.option.strike }
            val sortedShorts: List<OsOptionLeg> = shortPuts.sortedBy { it.option.strike }
            // Indexing assumes at least two legs in each list, matching longPutLegs and
            // shortPutLegs; fewer legs throw IndexOutOfBoundsException.
            val lowerLong: OsOptionLeg = sortedPuts[0]
            val upperLong: OsOptionLeg = sortedPuts[1]
            val lowerShort: OsOptionLeg = sortedShorts[0]
            val upperShort: OsOptionLeg = sortedShorts[1]

            // Strikes must be strictly increasing: long < short < short < long.
            if (lowerLong.option.strike >= lowerShort.option.strike) {
                // Equal strikes are rejected too, so a long and a short put at the same strike
                // yield no condor.
                return null
            } else if (lowerShort.option.strike >= upperShort.option.strike) {
                return null
            } else if (upperShort.option.strike >= upperLong.option.strike) {
                return null
            }

            // Returning null rather than throwing lets a misordered set of four puts be treated as
            // not matching this strategy.
            return LongPutCondorStrategy(
                lowerLongPutLeg = lowerLong,
                lowerShortPutLeg = lowerShort,
                upperShortPutLeg = upperShort,
                upperLongPutLeg = upperLong,
            )
        }
    }
}
