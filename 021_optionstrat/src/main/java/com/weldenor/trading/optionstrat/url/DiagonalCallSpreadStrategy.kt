/*
 * Recognizes a diagonal call spread from one long call and one short call. detect returns null
 * unless the strikes differ, the long call expires later and both sizes have the same magnitude.
 * legs puts the short leg before the long one.
 */
package com.weldenor.trading.optionstrat.url

data class DiagonalCallSpreadStrategy(
    val longCallLeg: OsOptionLeg,
    val shortCallLeg: OsOptionLeg
) : Strategy() {

    override val legs
        get() = listOf(shortCallLeg, longCallLeg)

    override val urlPath = "diagonal-call-spread"

    companion object : StrategyFactory {

        override val longCallLegs: Int = 1

        override val shortCallLegs: Int = 1

        override val multipleExpirations: Boolean = true

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // single() throws unless each list holds exactly one call.
            val longCall = longCalls.single()
            val shortCall = shortCalls.single()

            if (longCall.option.strike == shortCall.option.strike) {
                return null
            }
            if (longCall.option.expiration == shortCall.option.expiration) {
                return null
            }
            // The long call must expire strictly after the short call.
            if (longCall.option.expiration <= shortCall.option.expiration) {
                return null
            }
            // Sizes are compared by absolute value, so sizes 2 and -2 count as a match.
            if (longCall.size.abs() != shortCall.size.abs()) {
                return null
            }
            return DiagonalCallSpreadStrategy(longCall, shortCall)
        }
    }
}
