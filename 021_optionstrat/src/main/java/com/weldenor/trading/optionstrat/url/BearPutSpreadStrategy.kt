/*
 * Recognises a bear put spread from exactly one long put and one short put. The long put's strike
 * must be strictly higher and both quantities must match in absolute size; otherwise detect
 * returns null.
 */
package com.weldenor.trading.optionstrat.url

data class BearPutSpreadStrategy(
    val longPutLeg: OsOptionLeg,
    val shortPutLeg: OsOptionLeg,
) : Strategy() {
    override val urlPath: String = "bear-put-spread"

    /**
     * The short leg comes first here even though the constructor takes the long leg first.
     */
    override val legs: List<OsOptionLeg> get() = listOf(shortPutLeg, longPutLeg)

    companion object : StrategyFactory {
        override val longPutLegs: Int = 1
        override val shortPutLegs: Int = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy? {
            val longPut = longPuts.single()
            val shortPut = shortPuts.single()
            // For example, a long put at 105 over a short put at 95 passes, while a long put at 95
            // or equal strikes give null.
            if (longPut.option.strike <= shortPut.option.strike) return null
            if (longPut.size.abs() != shortPut.size.abs()) return null
            return BearPutSpreadStrategy(
                longPutLeg = longPut,
                shortPutLeg = shortPut,
            )
        }
    }
}
