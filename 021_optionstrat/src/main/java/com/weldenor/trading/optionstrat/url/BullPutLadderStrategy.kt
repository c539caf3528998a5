/*
 * Models a bull put ladder, two long puts struck below one short put, and recognises it from legs
 * split by side and type. The companion is its StrategyFactory: it declares two long puts and one
 * short put, and detect returns the strategy or null.
 */
package com.weldenor.trading.optionstrat.url

data class BullPutLadderStrategy(
    val lowerLongPutLeg: OsOptionLeg,
    val upperLongPutLeg: OsOptionLeg,
    val shortPutLeg: OsOptionLeg
) : Strategy() {
    override val urlPath = "bull-put-ladder"

    override val legs: List<OsOptionLeg>
        get() = listOf(this.lowerLongPutLeg, this.upperLongPutLeg, this.shortPutLeg)

    companion object : StrategyFactory {
        override val longPutLegs = 2
        override val shortPutLegs = 1

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // single() throws unless exactly one short put is given.
            val shortPut = shortPuts.single()
            // Sorting ascending makes the first long put the lower strike: long puts at 95 and 90
            // with the short at 100 become 90 < 95 < 100 and pass. Equal strikes anywhere return
            // null.
            val (lowerLongPut, upperLongPut) = longPuts.sortedBy { it.option.strike }
            if (lowerLongPut.option.strike >= upperLongPut.option.strike) {
                return null
            }
            if (upperLongPut.option.strike >= shortPut.option.strike) {
                return null
            }
            return BullPutLadderStrategy(
                lowerLongPut,
                upperLongPut,
                shortPut,
            )
        }
    }
}
