/*
 * Models a three-leg position of a short put, short call and long call, and recognizes it in the
 * companion's detect. detect takes the single leg from each of those three lists, leaves the long
 * put and underlying lists unread, and returns null unless strikes rise short put < short call <
 * long call.
 */
package com.weldenor.trading.optionstrat.url

/** 3 Legs: Short Put (unten), Short Call (mitte), Long Call (oben). */
data class JadeLizardStrategy(
    val shortPutLeg: OsOptionLeg,
    val shortCallLeg: OsOptionLeg,
    val longCallLeg: OsOptionLeg,
) : Strategy() {

    override val urlPath = "jade-lizard"

    override val legs: List<OsOptionLeg>
        get() = listOf(shortPutLeg, shortCallLeg, longCallLeg)

    companion object : StrategyFactory {
        override val shortPutLegs: Int = 1
        override val shortCallLegs: Int = 1
        override val longCallLegs: Int = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // single() throws unless each list holds exactly one leg.
            val longCall = longCalls.single()
            val shortCall = shortCalls.single()
            val shortPut = shortPuts.single()
            // Example: put 95, short call 105, long call 110 is accepted; a short call and long
            // call both at 110 fail the strict check and give null.
            if (!(shortPut.option.strike < shortCall.option.strike)) return null
            if (!(shortCall.option.strike < longCall.option.strike)) return null
            return JadeLizardStrategy(shortPutLeg = shortPut, shortCallLeg = shortCall, longCallLeg = longCall)
        }
    }
}
