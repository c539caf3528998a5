/*
 * Models a bull call ladder, one long call struck below two short calls, and recognises it from
 * legs already split by side and type. As StrategyFactory, the companion declares the leg counts
 * it takes, and detect builds the strategy or returns null; urlPath and legs then describe it
 * through Strategy.
 */
package com.weldenor.trading.optionstrat.url

data class BullCallLadderStrategy(
    val longCallLeg: OsOptionLeg,
    val lowerShortCallLeg: OsOptionLeg,
    val upperShortCallLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath = "bull-call-ladder"

    override val legs: List<OsOptionLeg>
        get() = listOf(this.longCallLeg, this.lowerShortCallLeg, this.upperShortCallLeg)

    companion object : StrategyFactory {
        override val longCallLegs = 1
        override val shortCallLegs = 2

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            val longCall = longCalls.single()
            // Sorting fixes which short call is lower, so input order does not matter: a long at
            // 100 with shorts at 120 and 110 passes as 100 < 110 < 120. Equal strikes fail the
            // checks below, so all three must strictly rise.
            val (lowerShortCall, upperShortCall) = shortCalls.sortedBy { it.option.strike }
            if (longCall.option.strike >= lowerShortCall.option.strike) {
                return null
            }
            if (lowerShortCall.option.strike >= upperShortCall.option.strike) {
                return null
            }
            return BullCallLadderStrategy(
                longCall,
                lowerShortCall,
                upperShortCall,
            )
        }
    }
}
