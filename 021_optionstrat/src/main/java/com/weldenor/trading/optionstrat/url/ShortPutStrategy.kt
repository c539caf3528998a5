/*
 * Represents a single short put and builds it from the one short put leg passed to detect.
 */
package com.weldenor.trading.optionstrat.url

data class ShortPutStrategy(
    val leg: OsOptionLeg,
) : Strategy() {
    override val urlPath = "short-put"

    override val legs: List<OsOptionLeg>
        get() = listOf(leg)

    companion object : StrategyFactory {
        override val shortPutLegs = 1
        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy {
            // single() throws unless shortPuts holds exactly one leg, and all other lists are
            // ignored.
            return ShortPutStrategy(leg = shortPuts.single())
        }
    }
}
