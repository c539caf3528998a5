/*
 * Recognizes one long put between two short puts and rebuilds it as a strategy whose legs are
 * ordered by strike. The companion factory declares the put leg counts, and detect checks strike
 * order, sizes and wing widths, returning null at the first failed check.
 */
package com.weldenor.trading.optionstrat.url

data class InversePutBrokenWingStrategy(
    val lowerShortLeg: OsOptionLeg,
    val longLeg: OsOptionLeg,
    val upperShortLeg: OsOptionLeg): Strategy() {

    override val urlPath: String
        get() = "inverse-put-broken-wing"

    override val legs: List<OsOptionLeg> get() {
        return listOf(lowerShortLeg, longLeg, upperShortLeg)
    }

    companion object: StrategyFactory {

        override val longPutLegs: Int = 1
        override val shortPutLegs: Int = 2

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // Sorting by strike makes the destructured pair lower-then-upper. The destructuring
            // and single() expect exactly two short puts and one long put, and throw otherwise.
            val (lowerShort, upperShort) = shortPuts.sortedBy { it.option.strike }
            val long = longPuts.single()

            if (long.option.strike <= lowerShort.option.strike) {
                return null
            }

            if (long.option.strike >= upperShort.option.strike) {
                return null
            }

            // The long leg must be twice the size of the lower short leg. For example, a long size
            // of 2 passes against a short size of -1.
            if (long.size != lowerShort.size.abs() * 2) {
                return null
            }

            if (lowerShort.size != upperShort.size) {
                return null
            }

            // For example, strikes 90, 100 and 105 give a lower wing of 10 and an upper wing of 5,
            // so the shape is accepted.
            val lowerWing = long.option.strike - lowerShort.option.strike
            val upperWing = upperShort.option.strike - long.option.strike

            // The lower wing has to be strictly wider than the upper wing
            if (lowerWing <= upperWing) {
                return null
            }

            return InversePutBrokenWingStrategy(lowerShort, long, upperShort)
        }
    }
}
