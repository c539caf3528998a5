/*
 * Wraps a lone short call as a strategy with URL path short-call; detect ignores every other leg
 * list.
 */
package com.weldenor.trading.optionstrat.url

data class ShortCallStrategy(
    val leg: OsOptionLeg,
) : Strategy() {
    override val urlPath: String = "short-call"
    override val legs: List<OsOptionLeg>
        get() = listOf(leg)

    companion object : StrategyFactory {
        override val shortCallLegs: Int = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy = ShortCallStrategy(shortCalls.single())
    }
}
