/*
 * Recognises a long straddle, one long call and one long put with the same strike and equal sizes,
 * under the "straddle" URL path.
 */
package com.weldenor.trading.optionstrat.url

data class StraddleStrategy(
    val callLeg: OsOptionLeg,
    val putLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath = "straddle"
    override val legs: List<OsOptionLeg> get() = listOf(putLeg, callLeg)

    companion object : StrategyFactory {
        override val longCallLegs = 1
        override val longPutLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // single() throws unless each list holds exactly one leg, so this detect only suits
            // inputs with one long call and one long put.
            val callLeg = longCalls.single()
            val putLeg = longPuts.single()

            if (callLeg.option.strike != putLeg.option.strike) {
                return null
            }

            // Sizes are compared as they are, with no absolute value, since both legs are long.
            if (callLeg.size != putLeg.size) {
                return null
            }

            return StraddleStrategy(callLeg, putLeg)
        }
    }
}
