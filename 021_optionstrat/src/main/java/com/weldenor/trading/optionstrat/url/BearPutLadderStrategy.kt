/*
 * Recognises a bear put ladder from one long put and two short puts. The short puts are sorted by
 * strike and accepted only when all three strikes strictly ascend from the lower short put to the
 * long put; legs lists them in that order.
 */
package com.weldenor.trading.optionstrat.url

data class BearPutLadderStrategy(
    val lowerShortPutLeg: OsOptionLeg,
    val upperShortPutLeg: OsOptionLeg,
    val longPutLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath: String = "bear-put-ladder"

    override val legs: List<OsOptionLeg> get() = listOf(lowerShortPutLeg, upperShortPutLeg, longPutLeg)

    companion object : StrategyFactory {
        override val longPutLegs: Int = 1
        override val shortPutLegs: Int = 2

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // single() throws unless exactly one long put is given, and the indexed reads below
            // throw if fewer than two short puts arrive.
            val longPut = longPuts.single()
            val sortedShortPuts = shortPuts.sortedBy { it.option.strike }
            val lowerShortPut = sortedShortPuts[0]
            val upperShortPut = sortedShortPuts[1]
            // Strikes must be in order: lower short put < upper short put < long put
            if (lowerShortPut.option.strike >= upperShortPut.option.strike) return null
            if (upperShortPut.option.strike >= longPut.option.strike) return null
            return BearPutLadderStrategy(
                lowerShortPutLeg = lowerShortPut,
                upperShortPutLeg = upperShortPut,
                longPutLeg = longPut,
            )
        }
    }
}
