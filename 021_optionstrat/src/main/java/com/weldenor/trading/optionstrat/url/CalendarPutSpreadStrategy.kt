/*
 * Recognizes a calendar put spread from one long put and one short put with the same strike and
 * equal size magnitude. The long put must expire after the short put, or detect returns null. The
 * factory flags multipleExpirations because the two legs must expire on different dates.
 */
package com.weldenor.trading.optionstrat.url

internal data class CalendarPutSpreadStrategy(
    val shortPutLeg: OsOptionLeg,
    val longPutLeg: OsOptionLeg,
) : Strategy() {

    override val urlPath = "calendar-put-spread"
    /**
     * legs puts the short put first, so the order differs from the constructor's declared order
     * only in naming, not position.
     */
    override val legs get() = listOf(shortPutLeg, longPutLeg)

    companion object : StrategyFactory {

        override val longPutLegs = 1
        override val shortPutLegs = 1
        override val multipleExpirations = true

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // single() throws unless each put list holds exactly one leg.
            val longPutLeg = longPuts.single()
            val shortPutLeg = shortPuts.single()

            // 1. Same strike price
            if (longPutLeg.option.strike != shortPutLeg.option.strike) return null
            // 2. Different expiration dates
            if (longPutLeg.option.expiration == shortPutLeg.option.expiration) return null
            // 3. Validate that long put expiration date is after short put expiration date
            if (longPutLeg.option.expiration <= shortPutLeg.option.expiration) return null
            // 4. Matching sizes
            if (longPutLeg.size.abs() != shortPutLeg.size.abs()) return null

            return CalendarPutSpreadStrategy(shortPutLeg, longPutLeg)
        }
    }
}
