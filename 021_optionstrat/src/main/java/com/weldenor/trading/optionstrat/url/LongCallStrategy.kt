/*
 * Recognises a position holding only one long call and wraps that leg as a strategy with the
 * "long-call" URL path. The companion is its factory, advertising one long call leg.
 */
package com.weldenor.trading.optionstrat.url

data class LongCallStrategy(val leg: OsOptionLeg) : Strategy() {
    override val urlPath: String = "long-call"
    companion object : StrategyFactory {
        private const val LONG_CALL_LEGS = 1

        override val longCallLegs: Int get() = LONG_CALL_LEGS

        /**
         * Each require throws IllegalArgumentException on a non-empty list, and single() throws
         * unless longCalls has exactly one leg, so this detect never returns null.
         */
        override fun detect(longCalls: List<OsOptionLeg>, shortCalls: List<OsOptionLeg>,
                   longPuts: List<OsOptionLeg>, shortPuts: List<OsOptionLeg>,
                   longUnderlying: List<OsUnderlyingLeg>, shortUnderlying: List<OsUnderlyingLeg>
        ) : Strategy {
            // only a single long call may be present
            require(shortCalls.isEmpty())
            require(longPuts.isEmpty())
            require(shortPuts.isEmpty())
            require(longUnderlying.isEmpty())
            require(shortUnderlying.isEmpty())

            // good to create strategy
            return LongCallStrategy(longCalls.single())
        }
    }

    override val legs: List<OsOptionLeg>
        get() = listOf(leg)
}
