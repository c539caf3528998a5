/*
 * Models a four-leg option position and recognizes it from legs already sorted into long and short
 * calls and puts. The companion declares one leg of each kind. detect takes the single element of
 * each list and accepts the position only when strikes rise long put < short put < short call <
 * long call, otherwise returning null.
 */
package com.weldenor.trading.optionstrat.url

/** 4 Legs: Long Put (unten), Short Put (mitte-unten), Short Call (mitte-oben), Long Call (oben). */
data class IronCondorStrategy(
    val longPutLeg: OsOptionLeg,
    val shortPutLeg: OsOptionLeg,
    val shortCallLeg: OsOptionLeg,
    val longCallLeg: OsOptionLeg,
) : Strategy() {

    override val urlPath = "iron-condor"

    /**
     * Built anew on each access, listing the legs in the ascending strike order that detect
     * checks.
     */
    override val legs: List<OsOptionLeg>
        get() = listOf(longPutLeg, shortPutLeg, shortCallLeg, longCallLeg)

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
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // single() throws unless the list holds exactly one leg, so callers must pass lists
            // matching the declared counts.
            val longCall = longCalls.single()
            val shortCall = shortCalls.single()
            val longPut = longPuts.single()
            val shortPut = shortPuts.single()
            // Strict comparisons: strikes 90/95/105/110 pass every check, while a short put at 105
            // with a short call at 100 returns null.
            if (!(shortPut.option.strike < shortCall.option.strike)) return null
            if (!(longPut.option.strike < shortPut.option.strike)) return null
            if (!(shortPut.option.strike < shortCall.option.strike)) return null
            if (!(shortCall.option.strike < longCall.option.strike)) return null
            return IronCondorStrategy(longPutLeg = longPut, shortPutLeg = shortPut, shortCallLeg = shortCall, longCallLeg = longCall)
        }
    }
}
