/*
 * Models a strangle as one long call and one long put, and its companion recognises that shape
 * from legs already sorted into long or short calls, puts and underlying positions. `detect` takes
 * the lone long call and lone long put and returns null unless the put strike sits strictly below
 * the call strike. `legs` lists the put before the call.
 */
package com.weldenor.trading.optionstrat.url

data class StrangleStrategy(val callLeg: OsOptionLeg, val putLeg: OsOptionLeg) : Strategy() {
    override val urlPath: String = "strangle"

    override val legs: List<OsOptionLeg> get() = listOf(
            putLeg,
            callLeg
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
            // `single()` throws unless each list holds exactly one leg, matching the counts
            // declared above.
            val callLeg = longCalls.single()
            val putLeg = longPuts.single()

            if (callLeg.option.strike == putLeg.option.strike) {
                return null
            }

            // Put strike must be strictly lower, e.g. put 95 with call 105 passes, while put 105
            // with call 95 returns null.
            if (putLeg.option.strike >= callLeg.option.strike) {
                return null
            }

            return StrangleStrategy(callLeg = callLeg, putLeg = putLeg)
        }
    }
}
