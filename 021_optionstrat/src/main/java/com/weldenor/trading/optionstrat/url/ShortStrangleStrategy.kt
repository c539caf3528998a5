/*
 * Recognises a short strangle, one short call and one short put with the put strike below the call
 * strike, under the "short-strangle" URL path. detect returns null for any other strike pairing.
 */
package com.weldenor.trading.optionstrat.url

data class ShortStrangleStrategy(
    val callLeg: OsOptionLeg,
    val putLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath = "short-strangle"
    override val legs: List<OsOptionLeg> get() = listOf(putLeg, callLeg)

    companion object : StrategyFactory {
        override val shortCallLegs = 1
        override val shortPutLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // single() throws if either list holds zero legs or several, so detect only works when
            // given exactly one short call and one short put.
            val callLeg = shortCalls.single()
            val putLeg = shortPuts.single()

            // Equal strikes are rejected here, before the ordering test. A put at 90 with a call
            // at 110 passes both checks.
            if (callLeg.option.strike == putLeg.option.strike) {
                return null
            }

            if (putLeg.option.strike >= callLeg.option.strike) {
                // Put strike must be lower than call strike
                return null
            }

            return ShortStrangleStrategy(callLeg, putLeg)
        }
    }
}
