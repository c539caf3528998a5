/*
 * Matches one long call and one short put with equal strike and quantity into a long synthetic
 * future; the factory counts state how many legs of each kind detect receives, which the single()
 * calls rely on.
 */
package com.weldenor.trading.optionstrat.url

/** Long Synthetic Future: einzelner Long-Call + einzelner Short-Put mit gleichem Strike und gleicher Menge. */
data class LongSyntheticFutureStrategy(val callLeg: OsOptionLeg, val putLeg: OsOptionLeg) : Strategy() {

    override val urlPath = "long-synthetic-future"
    override val legs get() = listOf(putLeg, callLeg)

    companion object : StrategyFactory {
        override val longCallLegs = 1
        override val shortPutLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>, shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>, shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>, shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            val call = longCalls.single()
            val put = shortPuts.single()
            if (call.option.strike != put.option.strike) return null
            // The absolute value lets a call of 2 pair with a put of -2.
            if (call.size != put.size.abs()) return null
            return LongSyntheticFutureStrategy(call, put)
        }
    }
}
