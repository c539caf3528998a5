/*
 * Recognises a short synthetic future built from one long put and one short call. detect accepts
 * the pair only when strikes and quantities match, and returns null otherwise.
 */
package com.weldenor.trading.optionstrat.url

data class ShortSyntheticFutureStrategy(
    val putLeg: OsOptionLeg,
    val callLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath = "short-synthetic-future"
    override val legs: List<OsOptionLeg> get() = listOf(putLeg, callLeg)

    companion object : StrategyFactory {
        override val shortCallLegs = 1
        override val longPutLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            val callLeg = shortCalls.single()
            val putLeg = longPuts.single()

            if (callLeg.option.strike != putLeg.option.strike) {
                return null
            }

            // Compares the put size with the absolute call size. A call size of -2 matches a put
            // size of 2, while -2 against 3 gives null.
            if (putLeg.size != callLeg.size.abs()) {
                return null
            }

            return ShortSyntheticFutureStrategy(putLeg, callLeg)
        }
    }
}
