/*
 * Recognises a strip among a position's legs. The companion factory receives legs already split
 * into long/short calls, puts and stock. It accepts one long call and one long put with equal
 * expiration and strike, where the put size is exactly twice the call size; otherwise detect
 * returns null.
 */
package com.weldenor.trading.optionstrat.url

/**
 * Strip = erstellt durch Kauf von 1 Call und 2 Puts
 * mit gleichem Strike und gleichem Verfall
 */
data class StripStrategy(
    val putLeg: OsOptionLeg,
    val callLeg: OsOptionLeg
) : Strategy() {

    override val urlPath: String get() = "strip"
    override val legs: List<OsOptionLeg> get() = listOf(callLeg, putLeg)

    companion object : StrategyFactory {

        override val longCallLegs get() = 1
        override val longPutLegs get() = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // single() throws unless the list holds exactly one leg.
            val callLeg = longCalls.single()
            val putLeg = longPuts.single()

            if (callLeg.option.expiration != putLeg.option.expiration) return null
            if (callLeg.option.strike != putLeg.option.strike) return null

            // Example: call size 1 and put size 2 pass, while put size 3 returns null.
            if (putLeg.size != (callLeg.size*2)) return null

            return StripStrategy(
                putLeg = putLeg,
                callLeg = callLeg
            )
        }
    }
}
