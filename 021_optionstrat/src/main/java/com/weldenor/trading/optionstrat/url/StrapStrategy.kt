/*
 * Models a strap as one long call and one long put at the same strike and expiration, with the
 * call leg sized twice the put leg. Its companion's `detect` checks the lone long call against the
 * lone long put and returns null on the first mismatch in expiration, strike or size ratio. `legs`
 * lists the call before the put.
 */
package com.weldenor.trading.optionstrat.url

data class StrapStrategy(val putLeg: OsOptionLeg, val callLeg: OsOptionLeg) : Strategy() {
    override val urlPath: String = "strap"

    override val legs: List<OsOptionLeg> get() = listOf(
            callLeg,
            putLeg
    )

    companion object : StrategyFactory {
        private const val LONG_CALL_LEGS = 1
        private const val LONG_PUT_LEGS = 1

        override val longCallLegs: Int = LONG_CALL_LEGS
        override val longPutLegs: Int = LONG_PUT_LEGS

        override fun detect(longCalls: List<OsOptionLeg>,
                            shortCalls: List<OsOptionLeg>,
                            longPuts: List<OsOptionLeg>,
                            shortPuts: List<OsOptionLeg>,
                            longUnderlying: List<OsUnderlyingLeg>,
                            shortUnderlying: List<OsUnderlyingLeg>): Strategy? {
            // `single()` throws unless each list holds exactly one leg, matching the declared
            // counts.
            val callLeg = longCalls.single()
            val putLeg = longPuts.single()

            if (callLeg.option.expiration != putLeg.option.expiration) {
                return null
            }

            if (callLeg.option.strike != putLeg.option.strike) {
                return null
            }

            // Call size must be exactly double the put size, e.g. put size 3 needs call size 6,
            // while call size 5 returns null.
            if (callLeg.size != putLeg.size * 2) {
                return null
            }

            return StrapStrategy(putLeg = putLeg, callLeg = callLeg)
        }
    }
}
