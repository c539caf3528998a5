/*
 * Recognizes a bull put spread from exactly one long put and one short put. It returns null unless
 * their sizes match in magnitude and the long strike is at or below the short strike.
 */
package com.weldenor.trading.optionstrat.url

internal data class BullPutSpreadStrategy(
    val shortPutLeg: OsOptionLeg,
    val longPutLeg: OsOptionLeg,
) : Strategy() {

    override val urlPath = "bull-put-spread"
    override val legs get() = listOf(longPutLeg, shortPutLeg)

    companion object : StrategyFactory {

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
            // single() throws if either list does not hold exactly one put.
            val longPutLeg = longPuts.single()
            val shortPutLeg = shortPuts.single()

            // Magnitudes are compared, so a size of 2 and a size of -2 count as matching.
            if (longPutLeg.size.abs() != shortPutLeg.size.abs()) return null
            // Validate that long put strike price is not greater than short put strike price
            if (longPutLeg.option.strike > shortPutLeg.option.strike) return null

            return BullPutSpreadStrategy(shortPutLeg, longPutLeg)
        }
    }
}
