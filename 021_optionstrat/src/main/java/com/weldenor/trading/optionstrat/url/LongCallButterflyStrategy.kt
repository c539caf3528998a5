/*
 * Recognizes a long call butterfly and wraps its three call legs under the URL path
 * "long-call-butterfly". The companion's detect takes the one short call, orders the two long
 * calls by strike, and returns null unless the strikes, sizes and wing widths fit. It does not
 * read the put or underlying lists.
 */
package com.weldenor.trading.optionstrat.url

data class LongCallButterflyStrategy(
    val lowerLongCallLeg: OsOptionLeg,
    val shortCallLeg: OsOptionLeg,
    val upperLongCallLeg: OsOptionLeg
) : Strategy() {

    override val urlPath = "long-call-butterfly"

    override val legs: List<OsOptionLeg>
        get() = listOf(lowerLongCallLeg, shortCallLeg, upperLongCallLeg)

    companion object : StrategyFactory {
        override val longCallLegs = 2
        override val shortCallLegs = 1

        @Suppress("NAME_SHADOWING")
        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // single() throws unless there is exactly one short call.
            val shortCall = shortCalls.single()

            val legs = longCalls.sortedBy { it.option.strike }
            // Sorting makes the first element the lower wing. Destructuring throws if there are
            // fewer than two long calls and ignores any extras.
            val (lowerLongCall, upperLongCall) = legs

            if (lowerLongCall.option.strike >= shortCall.option.strike) {
                return null
            }
            if (shortCall.option.strike >= upperLongCall.option.strike) {
                return null
            }

            // By absolute value, the short size must be twice a wing's size: long sizes 1 and 1
            // with a short of -2 pass.
            if (shortCall.size.abs() != lowerLongCall.size.abs() * 2) {
                return null
            }

            if (lowerLongCall.size.abs() != upperLongCall.size.abs()) {
                return null
            }

            val lowerDistance = shortCall.option.strike - lowerLongCall.option.strike
            val upperDistance = upperLongCall.option.strike - shortCall.option.strike
            // An equal or narrower upper wing is accepted: strikes 100/110/115 give distances 10
            // and 5 and pass, while 100/105/115 give 5 and 10 and return null.
            if (upperDistance > lowerDistance) {
                return null
            }

            return LongCallButterflyStrategy(lowerLongCall, shortCall, upperLongCall)
        }
    }

}
