/*
 * Recognises an inverse iron butterfly from one long and one short leg of each option type, and
 * rebuilds it as a Strategy with a URL path and a fixed leg order. The companion's detect takes
 * the single leg from each list and checks strikes and sizes, returning null on any mismatch.
 */
package com.weldenor.trading.optionstrat.url

data class InverseIronButterflyStrategy(
    val shortPutLeg: OsOptionLeg,
    val longPutLeg: OsOptionLeg,
    val longCallLeg: OsOptionLeg,
    val shortCallLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath = "inverse-iron-butterfly"
    /**
     * Legs run in ascending strike order: the short put, then the long put and long call at the
     * shared strike, then the short call.
     */
    override val legs get() = listOf(shortPutLeg, longPutLeg, longCallLeg, shortCallLeg)

    companion object : StrategyFactory {
        override val longCallLegs = 1
        override val shortCallLegs = 1
        override val longPutLegs = 1
        override val shortPutLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            @Suppress("UNUSED_PARAMETER") longUnderlying: List<OsUnderlyingLeg>,
            @Suppress("UNUSED_PARAMETER") shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // single() throws unless each list holds exactly one leg, so callers must pass lists
            // matching the leg counts above.
            val (longCall, shortCall) = longCalls.single() to shortCalls.single()
            val (longPut, shortPut) = longPuts.single() to shortPuts.single()
            // check long put / long call are same strike.
            if (longPut.option.strike != longCall.option.strike) return null
            // check shorts are out of money.
            if (shortPut.option.strike >= longPut.option.strike) return null
            // Example: strikes 90, 100, 100, 110 pass; a short call at 100 returns null.
            if (longCall.option.strike >= shortCall.option.strike) return null
            // check matching sizes.
            if (longCall.size != longPut.size) return null
            if (shortCall.size != shortPut.size) return null
            // Short size is compared by magnitude, so long 2 with short -2 passes while long 2
            // with short 3 fails.
            if (longCall.size != shortCall.size.abs()) return null

            return InverseIronButterflyStrategy(shortPut, longPut, longCall, shortCall)
        }
    }
}
