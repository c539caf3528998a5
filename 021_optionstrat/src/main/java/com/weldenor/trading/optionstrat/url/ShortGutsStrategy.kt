/*
 * Recognizes one short call paired with one short put at a higher strike, and reports it as a
 * two-leg strategy under the "short-guts" URL path. The companion's leg counts say which legs
 * detect expects.
 */
package com.weldenor.trading.optionstrat.url

data class ShortGutsStrategy(
    val callLeg: OsOptionLeg,
    val putLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath: String = "short-guts"

    override val legs get() = listOf(callLeg, putLeg)

    companion object : StrategyFactory {
        override val shortCallLegs: Int = 1
        override val shortPutLegs: Int = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // single() throws unless each list holds exactly one leg.
            val callLeg = shortCalls.single()
            val putLeg = shortPuts.single()
            // Only a call strike strictly below the put strike qualifies: call 90 and put 110
            // pass, while equal strikes return null.
            if (callLeg.option.strike >= putLeg.option.strike) return null
            return ShortGutsStrategy(callLeg, putLeg)
        }
    }
}
