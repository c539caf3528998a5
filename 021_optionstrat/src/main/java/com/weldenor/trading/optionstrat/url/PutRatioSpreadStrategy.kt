/*
 * Matches one short put below one long put, where the short holds twice the long's size, and
 * returns null otherwise. legs lists the short leg first.
 */
package com.weldenor.trading.optionstrat.url

data class PutRatioSpreadStrategy(
    val shortPutLeg: OsOptionLeg,
    val longPutLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath get() = "put-ratio-spread"

    companion object : StrategyFactory {
        override val longPutLegs = 1
        override val shortPutLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>, shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>, shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>, shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            val longPut = longPuts.single()
            val shortPut = shortPuts.single()

            // long strike must be above the short strike
            if (longPut.option.strike <= shortPut.option.strike) return null

            // short leg must be 2x long leg
            if (shortPut.size.abs() != longPut.size * 2) return null

            return PutRatioSpreadStrategy(shortPut, longPut)
        }
    }

    override val legs get() = listOf(shortPutLeg, longPutLeg)
}
