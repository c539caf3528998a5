/*
 * Recognises a call ratio backspread: one short call below a long call holding twice as many
 * contracts; detect returns null when strikes or sizes don't match.
 */
package com.weldenor.trading.optionstrat.url

data class CallRatioBackspreadStrategy(
    val shortCallLeg: OsOptionLeg,
    val longCallLeg: OsOptionLeg
) : Strategy() {
    override val urlPath = "call-ratio-backspread"
    override val legs get() = listOf(shortCallLeg, longCallLeg)

    companion object : StrategyFactory {
        override val longCallLegs = 1
        override val shortCallLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // single() throws unless each call list holds exactly one leg.
            val longCall = longCalls.single()
            val shortCall = shortCalls.single()

            if (longCall.option.strike <= shortCall.option.strike) return null
            // E.g. a short size of -1 passes only with a long size of 2.
            if (longCall.size != shortCall.size.abs() * 2) return null

            return CallRatioBackspreadStrategy(shortCall, longCall)
        }
    }
}
