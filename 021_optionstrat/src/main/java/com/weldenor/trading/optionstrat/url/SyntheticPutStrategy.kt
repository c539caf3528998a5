/*
 * Recognises a synthetic put from one long call and one short stock leg. detect takes the single
 * long call and the single short underlying leg and builds the strategy without comparing size or
 * any other property.
 */
package com.weldenor.trading.optionstrat.url

/**
 * Synthetic Put = erstellt durch Kauf von 1 Call und 1x short stock
 */
data class SyntheticPutStrategy(
    val stockLeg: OsUnderlyingLeg,
    val callLeg: OsOptionLeg
) : Strategy() {

    override val urlPath: String get() = "synthetic-put"
    /**
     * Legs come out stock first, then call, regardless of constructor order.
     */
    override val legs: List<OsLeg> get() = listOf(stockLeg, callLeg)

    companion object : StrategyFactory {

        override val longCallLegs get() = 1
        override val shortStock get() = true

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy {
            // single() throws if either list does not hold exactly one leg.
            val callLeg = longCalls.single()
            val stockLeg = shortUnderlying.single()

            return SyntheticPutStrategy(
                stockLeg = stockLeg,
                callLeg = callLeg
            )
        }
    }
}
