/*
 * Builds a covered short strangle from one long underlying leg, one short put and one short call.
 * The companion's detect takes one leg from each bucket and returns null unless the put and call
 * have different strikes and the same expiration. legs lists them as stock, put, call.
 */
package com.weldenor.trading.optionstrat.url

data class CoveredShortStrangleStrategy(
        val stockLeg: OsUnderlyingLeg,
        val putLeg: OsOptionLeg,
        val callLeg: OsOptionLeg)
    : Strategy() {

    override val legs: List<OsLeg>
        get() = listOf(stockLeg, putLeg, callLeg)

    override val urlPath = "covered-short-strangle"

    companion object : StrategyFactory {

        override val shortCallLegs: Int = 1

        override val shortPutLegs: Int = 1

        override val longStock: Boolean = true

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // single() throws unless the list holds exactly one leg, so each bucket passed in must
            // have exactly one entry.
            val callLeg = shortCalls.single()
            val putLeg = shortPuts.single()
            val stockLeg = longUnderlying.single()

            if (callLeg.option.strike == putLeg.option.strike) {
                return null
            }
            if (callLeg.option.expiration != putLeg.option.expiration) {
                return null
            }
            return CoveredShortStrangleStrategy(stockLeg, putLeg, callLeg)
        }
    }
}
