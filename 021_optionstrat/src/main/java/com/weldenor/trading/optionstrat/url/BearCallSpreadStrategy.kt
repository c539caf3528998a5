/*
 * Recognises a bear call spread from exactly one long call and one short call. It pairs them only
 * when their quantities match in magnitude and the short call has the lower strike; detect returns
 * null for any other combination.
 */
package com.weldenor.trading.optionstrat.url

data class BearCallSpreadStrategy(
    val shortCallLeg: OsOptionLeg,
    val longCallLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath: String = "bear-call-spread"

    override val legs: List<OsOptionLeg> get() = listOf(shortCallLeg, longCallLeg)

    companion object : StrategyFactory {
        override val longCallLegs: Int = 1
        override val shortCallLegs: Int = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            // single() throws unless each list holds exactly one leg.
            val longCall = longCalls.single()
            val shortCall = shortCalls.single()
            if (longCall.size.abs() != shortCall.size.abs()) return null
            // For example, a short strike of 100 with a long strike of 110 qualifies, while equal
            // strikes fall through to null.
            return if (shortCall.option.strike < longCall.option.strike) {
                BearCallSpreadStrategy(
                    shortCallLeg = shortCall,
                    longCallLeg = longCall,
                )
            } else {
                null
            }
        }
    }
}
