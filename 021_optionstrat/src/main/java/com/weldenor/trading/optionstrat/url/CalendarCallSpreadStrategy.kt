/*
 * Recognizes a calendar call spread from one long call and one short call. They must share a
 * strike, match in size magnitude and have the long call expire later, or detect returns null. The
 * factory flags multipleExpirations, which fits the rule that the two legs expire on different
 * dates.
 */
package com.weldenor.trading.optionstrat.url

internal data class CalendarCallSpreadStrategy(
    val shortCallLeg: OsOptionLeg,
    val longCallLeg: OsOptionLeg,
) : Strategy() {

    override val urlPath = "calendar-call-spread"
    /**
     * The short call comes first in legs, while the bull put spread lists its long leg first.
     */
    override val legs get() = listOf(shortCallLeg, longCallLeg)

    companion object : StrategyFactory {

        override val longCallLegs = 1
        override val shortCallLegs = 1
        override val multipleExpirations = true

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // single() throws unless each call list holds exactly one leg.
            val longCallLeg = longCalls.single()
            val shortCallLeg = shortCalls.single()

            // 1. Same strike price
            if (longCallLeg.option.strike != shortCallLeg.option.strike) return null
            // 2. Different expiration dates
            if (longCallLeg.option.expiration == shortCallLeg.option.expiration) return null
            // 3. Validate that long call expiration date is after short call expiration date
            if (longCallLeg.option.expiration <= shortCallLeg.option.expiration) return null
            // 4. Matching sizes
            if (longCallLeg.size.abs() != shortCallLeg.size.abs()) return null

            return CalendarCallSpreadStrategy(shortCallLeg, longCallLeg)
        }
    }
}
