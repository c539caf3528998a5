/*
 * Recognises a short combo from one short call and one long put, returning legs ordered put then
 * call, or null when a check fails.
 */
package com.weldenor.trading.optionstrat.url

data class ShortComboStrategy(
    val putLeg: OsOptionLeg,
    val callLeg: OsOptionLeg,
) : Strategy() {
    override val legs: List<OsOptionLeg>
        get() = listOf(putLeg, callLeg)
    override val urlPath: String = "short-combo"

    companion object : StrategyFactory {
        override val shortCallLegs: Int = 1
        override val longPutLegs: Int = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            val callLeg = shortCalls.single()
            val putLeg = longPuts.single()

            // Example: put 90 with call 110 passes, but put 110 with call 110 returns null.
            if (putLeg.option.strike >= callLeg.option.strike) return null
            // Because of abs(), a call size of -1 matches a put size of 1.
            if (putLeg.size != callLeg.size.abs()) return null

            return ShortComboStrategy(putLeg, callLeg)
        }
    }
}
