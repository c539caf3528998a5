/*
 * Models a collar: a long stock leg, a long put and a short call, built by the companion from leg
 * lists already split by side and type.
 */
package com.weldenor.trading.optionstrat.url

data class CollarStrategy(
    val stockLeg: OsUnderlyingLeg,
    val putLeg: OsOptionLeg,
    val callLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath = "collar"

    override val legs: List<OsLeg> get() {
        return listOf(stockLeg, putLeg, callLeg)
    }

    companion object : StrategyFactory {
        override val longPutLegs = 1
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
            // single() throws unless its list holds exactly one leg; strikes and expirations are
            // not compared here, so any one put and one call are accepted.
            val putLeg = longPuts.single()
            val callLeg = shortCalls.single()
            val stockLeg = longUnderlying.single()
            return CollarStrategy(
                stockLeg,
                putLeg,
                callLeg,
            )
        }

    }
}
