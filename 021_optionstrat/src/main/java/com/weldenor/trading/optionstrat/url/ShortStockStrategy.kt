/*
 * Represents a short stock position and builds it in detect from the one short underlying leg,
 * with no option legs involved.
 */
package com.weldenor.trading.optionstrat.url

data class ShortStockStrategy(
    val stockLeg: OsUnderlyingLeg
) : Strategy() {
    override val urlPath = "short-stock"

    override val legs: List<OsUnderlyingLeg>
        get() = listOf(stockLeg)

    companion object : StrategyFactory {
        override val shortStock = true
        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy {
            // single() throws if shortUnderlying is empty or holds more than one leg.
            val stockLeg = shortUnderlying.single()
            return ShortStockStrategy(stockLeg)
        }
    }
}
