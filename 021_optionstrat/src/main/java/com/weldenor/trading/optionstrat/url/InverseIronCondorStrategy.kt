/*
 * Recognises an inverse iron condor from one leg of each option type with four strictly ascending
 * strikes: short put, long put, long call, short call. detect takes the single leg from each list
 * and returns null when strikes or sizes break that shape. Otherwise it builds the strategy with
 * its legs in that same strike order.
 */
package com.weldenor.trading.optionstrat.url

data class InverseIronCondorStrategy(
    val shortPutLeg: OsOptionLeg,
    val longPutLeg: OsOptionLeg,
    val longCallLeg: OsOptionLeg,
    val shortCallLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath = "inverse-iron-condor"
    override val legs get() = listOf(shortPutLeg, longPutLeg, longCallLeg, shortCallLeg)

    companion object : StrategyFactory {
        override val longCallLegs = 1
        override val shortCallLegs = 1
        override val longPutLegs = 1
        override val shortPutLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            @Suppress("UNUSED_PARAMETER") longUnderlying: List<OsUnderlyingLeg>,
            @Suppress("UNUSED_PARAMETER") shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // single() throws unless each list holds exactly one leg.
            val (longCall, shortCall) = longCalls.single() to shortCalls.single()
            val (longPut, shortPut) = longPuts.single() to shortPuts.single()
            // check long put / long call are different strikes.
            if (longPut.option.strike == longCall.option.strike) return null
            // check shorts are out of money.
            if (shortPut.option.strike >= longPut.option.strike) return null
            // With the checks before and after it, this gives strict ascent: strikes 90, 100, 105,
            // 115 pass, while 90, 105, 100, 115 return null.
            if (longPut.option.strike >= longCall.option.strike) return null
            if (longCall.option.strike >= shortCall.option.strike) return null
            // check matching sizes.
            if (longCall.size != longPut.size) return null
            if (shortCall.size != shortPut.size) return null
            // Short size is compared by magnitude, so all four legs share one absolute size.
            if (longCall.size != shortCall.size.abs()) return null

            return InverseIronCondorStrategy(shortPut, longPut, longCall, shortCall)
        }
    }
}
