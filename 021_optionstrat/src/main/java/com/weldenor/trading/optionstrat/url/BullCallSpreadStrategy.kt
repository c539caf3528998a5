/*
 * Models a bull call spread of one long and one short call and recognises it from legs split by
 * side and type. The companion is its StrategyFactory, taking one leg from each call side.
 */
package com.weldenor.trading.optionstrat.url

data class BullCallSpreadStrategy(
    val longCallLeg: OsOptionLeg, val shortCallLeg: OsOptionLeg
) : Strategy() {
    override val urlPath = "bull-call-spread"

    override val legs: List<OsOptionLeg>
        get() = listOf(this.longCallLeg, this.shortCallLeg)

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
            // Only a long strike above the short strike is refused, so equal strikes pass: long
            // 100 with short 110 is accepted, and long 110 with short 100 returns null.
            if (longCall.option.strike > shortCall.option.strike) {
                return null
            }
            // Sizes are compared by absolute value, so sign is ignored and only the magnitudes
            // must match.
            if (longCall.size.abs() != shortCall.size.abs()) {
                return null
            }
            return BullCallSpreadStrategy(longCall, shortCall)
        }
    }
}
