/*
 * Recognises a double diagonal. The companion factory takes legs already split into long and short
 * calls and puts, plus underlying legs. It returns a DoubleDiagonalStrategy when the four option
 * legs fit the shape, or null otherwise. The instance reports its legs and its URL path segment.
 * The declared count of one leg per kind, and multipleExpirations, describe the input that detect
 * expects.
 */
package com.weldenor.trading.optionstrat.url

data class DoubleDiagonalStrategy(
    val longPutLeg: OsOptionLeg,
    val shortPutLeg: OsOptionLeg,
    val shortCallLeg: OsOptionLeg,
    val longCallLeg: OsOptionLeg,
) : Strategy() {
    /**
     * Legs are listed as short put, short call, long put, long call, which differs from the
     * constructor order.
     */
    override val legs: List<OsOptionLeg>
        get() = listOf(shortPutLeg, shortCallLeg, longPutLeg, longCallLeg)

    override val urlPath: String = "double-diagonal"

    companion object : StrategyFactory {
        override val multipleExpirations = true

        override val longCallLegs: Int = 1
        override val shortCallLegs: Int = 1
        override val longPutLegs: Int = 1
        override val shortPutLegs: Int = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // One leg of each
            val longCall = longCalls.single()
            // single() throws unless the list holds exactly one leg, so wrongly shaped input fails
            // instead of returning null.
            val shortCall = shortCalls.single()
            val longPut = longPuts.single()
            val shortPut = shortPuts.single()

            // Put spread strikes ok
            if (longPut.option.strike >= shortCall.option.strike) return null
            if (shortPut.option.strike >= shortCall.option.strike) return null
            // Together these require longPut < shortPut < shortCall < longCall; for example, 90 <
            // 95 < 105 < 110 passes.
            if (longPut.option.strike >= shortPut.option.strike) return null

            // Call spread strikes ok
            if (longCall.option.strike <= shortCall.option.strike) return null

            // Long legs expire after short legs
            if (longPut.option.expiration <= shortPut.option.expiration) return null
            // The check is strict, so a long leg that expires on the same date as its short leg is
            // rejected.
            if (longCall.option.expiration <= shortCall.option.expiration) return null

            return DoubleDiagonalStrategy(longPut, shortPut, shortCall, longCall)
        }
    }
}
