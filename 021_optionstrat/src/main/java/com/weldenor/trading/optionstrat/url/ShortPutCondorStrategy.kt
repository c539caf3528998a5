/*
 * Represents a four-put position, two short and two long, and recognises it from put legs already
 * split by direction. The companion's detect sorts each side by strike and pairs the lowest and
 * next-lowest of each. It builds the strategy only when the four strikes strictly rise, and
 * returns null otherwise. The legs list keeps that same ascending order.
 */
package com.weldenor.trading.optionstrat.url

data class ShortPutCondorStrategy(
    val lowerShortPutLeg: OsOptionLeg,
    val lowerLongPutLeg: OsOptionLeg,
    val upperLongPutLeg: OsOptionLeg,
    val upperShortPutLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath = "short-put-condor"

    override val legs: List<OsOptionLeg>
        get() = listOf(lowerShortPutLeg, lowerLongPutLeg, upperLongPutLeg, upperShortPutLeg)

    companion object : StrategyFactory {
        override val longPutLegs = 2
        override val shortPutLegs = 2

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // Sorting makes index 0 the lower leg and index 1 the upper leg of each side, and both
            // lists need at least two entries or the indexing below throws.
            val sortedLongPuts = longPuts.sortedBy { it.option.strike }
            val sortedShortPuts = shortPuts.sortedBy { it.option.strike }

            val lowerLongPut = sortedLongPuts[0]
            val upperLongPut = sortedLongPuts[1]
            val lowerShortPut = sortedShortPuts[0]
            val upperShortPut = sortedShortPuts[1]

            // Strikes must strictly rise: lower short < lower long < upper long < upper short
            if (lowerShortPut.option.strike >= lowerLongPut.option.strike) {
                // Example: short puts at 90 and 110 with long puts at 85 and 105 are rejected
                // here, since 90 >= 85.
                return null
            }

            if (lowerLongPut.option.strike >= upperLongPut.option.strike) {
                return null
            }

            if (upperLongPut.option.strike >= upperShortPut.option.strike) {
                return null
            }

            // Example: short puts at 90 and 110 with long puts at 95 and 105 pass every check,
            // giving legs 90, 95, 105, 110.
            return ShortPutCondorStrategy(
                lowerShortPutLeg = lowerShortPut,
                lowerLongPutLeg = lowerLongPut,
                upperLongPutLeg = upperLongPut,
                upperShortPutLeg = upperShortPut
            )
        }
    }
}
