/*
 * Recognises two long puts around one short put and wraps them as a "long-put-butterfly" strategy.
 * The companion factory advertises two long and one short put legs. Its detect orders the long
 * puts by strike, then returns null unless strikes, size ratio and wing widths fit.
 */
package com.weldenor.trading.optionstrat.url

data class LongPutButterflyStrategy(val lowerLongPutLeg: OsOptionLeg, val shortPutLeg: OsOptionLeg, val upperLongPutLeg: OsOptionLeg) : Strategy() {
    override val urlPath: String = "long-put-butterfly"
    companion object : StrategyFactory {
        private const val LONG_PUT_LEGS = 2
        private const val SHORT_PUT_LEGS = 1

        override val longPutLegs: Int get() = LONG_PUT_LEGS
        override val shortPutLegs: Int get() = SHORT_PUT_LEGS

        override fun detect(longCalls: List<OsOptionLeg>, shortCalls: List<OsOptionLeg>,
                   longPuts: List<OsOptionLeg>, shortPuts: List<OsOptionLeg>,
                   longUnderlying: List<OsUnderlyingLeg>, shortUnderlying: List<OsUnderlyingLeg>
        ) : Strategy ?
        {
            val shortPutLeg = shortPuts.single()
            // Sorting by strike makes index 0 the lower wing; fewer than two long puts throws
            // IndexOutOfBoundsException, and any beyond two are ignored.
            val sortedLongPuts = longPuts.sortedBy { it.option.strike }
            val lowerLongPutLeg = sortedLongPuts[0]
            val upperLongPutLeg = sortedLongPuts[1]

            // rule out all non-long-put-butterflies (and ones we handle)
            if (lowerLongPutLeg.option.strike >= shortPutLeg.option.strike) return null
            if (shortPutLeg.option.strike >= upperLongPutLeg.option.strike) return null
            // The body must be twice each wing: wings of 1 need a short put of absolute size 2.
            if (shortPutLeg.size.abs() != lowerLongPutLeg.size.abs() * 2) return null
            if (lowerLongPutLeg.size.abs() != upperLongPutLeg.size.abs()) return null

            val lowerDiff = shortPutLeg.option.strike - lowerLongPutLeg.option.strike
            val upperDiff = upperLongPutLeg.option.strike - shortPutLeg.option.strike

            // Balanced or wider-upper wings pass: strikes 90/100/110 give 10 and 10, while
            // 85/100/110 give 15 > 10 and return null.
            if (lowerDiff > upperDiff) return null

            // we should now be able to create valid long put butterfly strategy
            return LongPutButterflyStrategy(lowerLongPutLeg, shortPutLeg, upperLongPutLeg)
        }

    }

    /**
     * Legs run from lowest to highest strike.
     */
    override val legs: List<OsOptionLeg>
        get() = listOf(lowerLongPutLeg,shortPutLeg, upperLongPutLeg)
}
