/*
 * Matches one long put and one short put when the long strike is below the short strike and the
 * long holds twice the short's size. It returns null otherwise and never reads the call or
 * underlying lists.
 */
package com.weldenor.trading.optionstrat.url

data class PutRatioBackspreadStrategy(
    val longPutLeg: OsOptionLeg,
    val shortPutLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath get() = "put-ratio-backspread"

    companion object : StrategyFactory {
        override val longPutLegs = 1
        override val shortPutLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>, shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>, shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>, shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // single() throws unless the list holds exactly one leg.
            val longPut = longPuts.single()
            val shortPut = shortPuts.single()

            // long strike must be below the short strike
            if (longPut.option.strike >= shortPut.option.strike) return null

            // long leg must be 2x short leg
            if (longPut.size != shortPut.size.abs() * 2) return null

            return PutRatioBackspreadStrategy(longPut, shortPut)
        }
    }

    override val legs get() = listOf(longPutLeg, shortPutLeg)
}
