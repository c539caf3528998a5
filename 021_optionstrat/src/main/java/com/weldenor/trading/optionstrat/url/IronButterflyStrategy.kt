/*
 * Recognizes an iron butterfly: a short put and a short call at one strike, with a long put below
 * it and a long call above it. The companion factory declares one leg of each kind. Detect either
 * rebuilds the strategy with legs ordered from the put wing to the call wing or returns null.
 */
package com.weldenor.trading.optionstrat.url

data class IronButterflyStrategy(
    val longPutLeg: OsOptionLeg,
    val shortPutLeg: OsOptionLeg,
    val shortCallLeg: OsOptionLeg,
    val longCallLeg: OsOptionLeg): Strategy() {

    override val urlPath = "iron-butterfly"

    override val legs: List<OsOptionLeg> get() {
        return listOf(longPutLeg, shortPutLeg, shortCallLeg, longCallLeg)
    }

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
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // Each single() throws unless exactly one leg of that kind is passed, so callers must
            // supply the declared counts.
            val longCall = longCalls.single()
            val shortCall = shortCalls.single()
            val longPut = longPuts.single()
            val shortPut = shortPuts.single()

            // The two short strikes must match exactly. For example, put 100 with call 100 passes,
            // while put 100 with call 105 returns null.
            if (shortPut.option.strike != shortCall.option.strike) {
                return null
            }

            if (longPut.option.strike >= shortPut.option.strike) {
                return null
            }

            if (shortCall.option.strike >= longCall.option.strike) {
                return null
            }

            return IronButterflyStrategy(longPut, shortPut, shortCall, longCall)
        }

    }
}
