/*
 * Recognizes a long call condor and wraps its four call legs under the URL path
 * "long-call-condor". detect sorts the long calls and the short calls by strike and takes the
 * first two of each. It accepts them only when the strikes rise strictly from the lower long
 * through both shorts to the upper long. It checks no sizes or wing widths and does not read the
 * put or underlying lists.
 */
package com.weldenor.trading.optionstrat.url

data class LongCallCondorStrategy(
    val lowerLongCallLeg: OsOptionLeg,
    val lowerShortCallLeg: OsOptionLeg,
    val upperShortCallLeg: OsOptionLeg,
    val upperLongCallLeg: OsOptionLeg
) : Strategy() {

    override val urlPath = "long-call-condor"

    override val legs: List<OsOptionLeg>
        get() = listOf(lowerLongCallLeg, lowerShortCallLeg, upperShortCallLeg, upperLongCallLeg)

    companion object : StrategyFactory {
        override val longCallLegs = 2
        override val shortCallLegs = 2

        @Suppress("NAME_SHADOWING")
        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            val legs = longCalls.sortedBy { it.option.strike }
            // Each destructuring throws if its sorted list has fewer than two entries and ignores
            // any extras.
            val (lowerLongCall, upperLongCall) = legs

            val shortLegs = shortCalls.sortedBy { it.option.strike }
            val (lowerShortCall, upperShortCall) = shortLegs

            // Together the three checks require lowerLong < lowerShort < upperShort < upperLong:
            // strikes 90/100/110/120 pass, while equal short strikes return null.
            if (lowerLongCall.option.strike >= lowerShortCall.option.strike) {
                return null
            }
            if (lowerShortCall.option.strike >= upperShortCall.option.strike) {
                return null
            }
            if (upperShortCall.option.strike >= upperLongCall.option.strike) {
                return null
            }

            return LongCallCondorStrategy(lowerLongCall, lowerShortCall, upperShortCall, upperLongCall)
        }
    }
}
