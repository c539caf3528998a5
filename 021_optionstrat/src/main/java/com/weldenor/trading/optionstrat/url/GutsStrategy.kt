/*
 * Recognises a guts position from one long call and one long put. It returns null unless both legs
 * have equal size and the call strike lies strictly below the put strike, as with a call at 95 and
 * a put at 105.
 */
package com.weldenor.trading.optionstrat.url

data class GutsStrategy(
    val callLeg: OsOptionLeg,
    val putLeg: OsOptionLeg,
) : Strategy() {
    override val legs: List<OsOptionLeg>
        get() = listOf(callLeg, putLeg)

    override val urlPath: String = "guts"

    companion object : StrategyFactory {
        override val longCallLegs = 1
        override val longPutLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // One leg of each type
            val callLeg = longCalls.single()
            // single() throws if either list does not hold exactly one leg.
            val putLeg = longPuts.single()

            // Sizes equal
            if (callLeg.size != putLeg.size) return null

            // Call strike < Put strike
            if (callLeg.option.strike >= putLeg.option.strike) return null

            return GutsStrategy(callLeg, putLeg)
        }
    }
}
