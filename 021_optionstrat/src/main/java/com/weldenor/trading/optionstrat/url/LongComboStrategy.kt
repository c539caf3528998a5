/*
 * Recognises one long call paired with one short put and wraps them as a "long-combo" strategy.
 * The companion factory advertises one leg of each kind, and its detect returns null when strikes
 * or sizes don't fit the pattern.
 */
package com.weldenor.trading.optionstrat.url

data class LongComboStrategy(val putLeg: OsOptionLeg, val callLeg: OsOptionLeg) : Strategy() {
    override val urlPath: String = "long-combo"
    companion object : StrategyFactory {
        private const val LONG_CALL_LEGS = 1
        private const val SHORT_PUT_LEGS = 1

        override val longCallLegs: Int get() = LONG_CALL_LEGS
        override val shortPutLegs: Int get() = SHORT_PUT_LEGS

        override fun detect(longCalls: List<OsOptionLeg>, shortCalls: List<OsOptionLeg>,
                            longPuts: List<OsOptionLeg>, shortPuts: List<OsOptionLeg>,
                            longUnderlying: List<OsUnderlyingLeg>, shortUnderlying: List<OsUnderlyingLeg>
        ) : Strategy ?
        {
            // single() throws unless each list has exactly one leg; the other four lists are not
            // checked here.
            val callLeg = longCalls.single()
            val putLeg = shortPuts.single()

            // rule out all non-long-combo strategies (and ones we handle)
            if (putLeg.option.strike >= callLeg.option.strike) return null
            // The put size is compared by absolute value, so a call of size 2 matches a put of
            // size -2 or 2.
            if (callLeg.size != putLeg.size.abs()) return null

            // we should now be able to create valid long combo strategy
            return LongComboStrategy(putLeg, callLeg)
        }
    }

    /**
     * Legs are listed put first, then call.
     */
    override val legs: List<OsOptionLeg>
        get() = listOf(putLeg,callLeg)
}
