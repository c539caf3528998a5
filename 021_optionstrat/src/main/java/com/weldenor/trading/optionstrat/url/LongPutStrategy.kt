/*
 * Wraps exactly one long put option leg as a strategy with URL path "long-put". Its companion
 * factory builds it from leg lists split by side and type, and rejects any other legs.
 */
package com.weldenor.trading.optionstrat.url

/**
 * An OptionStrat long put options position.
 */
data class LongPutStrategy(val leg: OsOptionLeg) : Strategy() {
    override val legs: List<OsOptionLeg>
        get() = listOf(leg)

    override val urlPath: String = "long-put"

    /**
     * The factory singleton for [LongPutStrategy].
     */
    companion object : StrategyFactory {
        override val longPutLegs: Int = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy {
            // Any leg besides the single long put makes detect throw IllegalArgumentException
            // instead of returning a strategy.
            require(longCalls.isEmpty())
            require(shortCalls.isEmpty())
            require(shortPuts.isEmpty())
            require(longUnderlying.isEmpty())
            require(shortUnderlying.isEmpty())

            // single() throws if longPuts is empty or holds more than one leg.
            return LongPutStrategy(
                longPuts.single()
            )
        }
    }
}
