/*
 * Recognises a call ratio spread: a long call below a short call that has twice its contract
 * count, returned with the long leg first, or null when the legs don't fit.
 */
package com.weldenor.trading.optionstrat.url

data class CallRatioSpreadStrategy(
    val longCallLeg: OsOptionLeg,
    val shortCallLeg: OsOptionLeg
) : Strategy() {
    override val urlPath = "call-ratio-spread"
    override val legs get() = listOf(longCallLeg, shortCallLeg)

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
            val longCall = longCalls.single()
            val shortCall = shortCalls.single()

            // Equal strikes are rejected, as well as a long strike above the short one.
            if (longCall.option.strike >= shortCall.option.strike) return null
            // E.g. a long size of 1 needs a short size of -2.
            if (shortCall.size.abs() != longCall.size * 2) return null

            return CallRatioSpreadStrategy(longCall, shortCall)
        }
    }
}
