/*
 * Models a covered short straddle: long stock plus a short call and a short put at the same strike
 * and expiration, with a companion that accepts or rejects a candidate set of legs.
 */
package com.weldenor.trading.optionstrat.url

data class CoveredShortStraddleStrategy(
    val stockLeg: OsUnderlyingLeg,
    val putLeg: OsOptionLeg,
    val callLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath = "covered-short-straddle"

    override val legs: List<OsLeg> get() {
        return listOf(stockLeg, callLeg, putLeg)
    }

    companion object : StrategyFactory {
        override val shortCallLegs = 1
        override val shortPutLegs = 1
        override val longStock = true

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            val callLeg = shortCalls.single()
            val putLeg = shortPuts.single()
            val stockLeg = longUnderlying.single()
            // Returning null means the legs match the counts but not this shape; for example, a
            // short call at 50 and a short put at 45 fail here even with exactly one of each.
            if (callLeg.option.strike != putLeg.option.strike) {
                return null
            }
            if (callLeg.option.expiration != putLeg.option.expiration) {
                return null
            }
            return CoveredShortStraddleStrategy(
                stockLeg,
                putLeg,
                callLeg,
            )
        }
    }
}
