/*
 * Models a covered call as one short call plus long stock, with a companion that builds it from
 * leg lists already split by side and type.
 */
package com.weldenor.trading.optionstrat.url

data class CoveredCallStrategy(
    val callLeg: OsOptionLeg,
    val stockLeg: OsUnderlyingLeg,
) : Strategy() {
    override val urlPath = "covered-call"

    override val legs: List<OsLeg> get() {
        return listOf(stockLeg, callLeg)
    }

    companion object : StrategyFactory {
        override val shortCallLegs = 1
        override val longStock = true

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy {
            // Each single() call throws unless that list holds exactly one leg; the constructor
            // takes the call first, while legs lists the stock first.
            return CoveredCallStrategy(
                shortCalls.single(),
                longUnderlying.single(),
            )
        }
    }
}
