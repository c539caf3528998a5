/*
 * Recognizes a diagonal put spread from one long put and one short put. detect returns null unless
 * the strikes differ, the long put expires later and both sizes have the same magnitude. legs puts
 * the short leg before the long one.
 */
package com.weldenor.trading.optionstrat.url

data class DiagonalPutSpreadStrategy(
    val longPutLeg: OsOptionLeg,
    val shortPutLeg: OsOptionLeg
) : Strategy() {

    override val legs
        get() = listOf(shortPutLeg, longPutLeg)

    override val urlPath = "diagonal-put-spread"

    companion object : StrategyFactory {

        override val longPutLegs: Int = 1

        override val shortPutLegs: Int = 1

        override val multipleExpirations: Boolean = true

        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>
        ): Strategy? {
            // single() throws unless each list holds exactly one put.
            val longPut = longPuts.single()
            val shortPut = shortPuts.single()

            if (longPut.option.strike == shortPut.option.strike) {
                return null
            }
            if (longPut.option.expiration == shortPut.option.expiration) {
                return null
            }
            // The long put must expire strictly after the short put.
            if (longPut.option.expiration <= shortPut.option.expiration) {
                return null
            }
            // Sizes are compared by absolute value, so 3 and -3 match.
            if (longPut.size.abs() != shortPut.size.abs()) {
                return null
            }
            return DiagonalPutSpreadStrategy(longPut, shortPut)
        }
    }
}
