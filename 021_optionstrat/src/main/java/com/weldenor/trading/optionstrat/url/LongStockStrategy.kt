/*
 * Wraps one long underlying leg as a strategy with URL path "long-stock". Its companion factory
 * builds that strategy from the long underlying list passed to detect.
 */
package com.weldenor.trading.optionstrat.url

/**
 * An OptionStrat long underlying position.
 */
data class LongStockStrategy(val stockLeg: OsUnderlyingLeg) : Strategy() {
    override val legs: List<OsUnderlyingLeg>
        get() = listOf(stockLeg)

    override val urlPath: String = "long-stock"

    /**
     * The factory singleton for [LongStockStrategy].
     */
    companion object : StrategyFactory {
        override val longStock: Boolean = true

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy {
            // Only the long underlying list is checked. single() throws if that list is empty or
            // holds several legs, and the option and short underlying lists are ignored.
            val single: OsUnderlyingLeg = longUnderlying.single()
            return LongStockStrategy(single)
        }
    }
}
