/*
 * Recognises a short straddle, one short call and one short put at the same strike, under the
 * "short-straddle" URL path. The companion declares the expected short leg counts, and detect
 * either builds the strategy or returns null.
 */
package com.weldenor.trading.optionstrat.url

data class ShortStraddleStrategy(
    val callLeg: OsOptionLeg,
    val putLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath = "short-straddle"
    /**
     * The leg list puts the put before the call, whatever order the constructor takes.
     */
    override val legs: List<OsOptionLeg> get() = listOf(putLeg, callLeg)

    companion object : StrategyFactory {
        override val shortCallLegs = 1
        override val shortPutLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            val callLeg = shortCalls.single()
            val putLeg = shortPuts.single()

            if (callLeg.option.strike != putLeg.option.strike) {
                return null
            }

            return ShortStraddleStrategy(callLeg, putLeg)
        }
    }
}
