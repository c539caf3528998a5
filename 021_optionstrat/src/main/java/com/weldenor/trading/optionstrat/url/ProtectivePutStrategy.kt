/*
 * Models a protective put as one long put option paired with long underlying stock, and its
 * companion factory rebuilds that pairing from legs pre-sorted by direction and type.
 */
package com.weldenor.trading.optionstrat.url

/**
 * Schutz-Put: LONG_PUT + absichernd LONG Aktie.
 */
public data class ProtectivePutStrategy(
    val putLeg: OsOptionLeg,
    val stockLeg: OsUnderlyingLeg,
) : Strategy() {
    override val urlPath: String = "protective-put"
    /**
     * The stock leg is listed before the put leg.
     */
    override val legs: List<OsLeg>
        get() = listOf(stockLeg, putLeg)

    public companion object : StrategyFactory {
        override val longStock: Boolean = true
        override val longPutLegs: Int = 1
        // Kotlin's single() throws unless exactly one long put and exactly one long underlying leg
        // are passed; the call and short lists are ignored here.
        override fun detect(
            longCalls: List<OsOptionLeg>,
            shortCalls: List<OsOptionLeg>,
            longPuts: List<OsOptionLeg>,
            shortPuts: List<OsOptionLeg>,
            longUnderlying: List<OsUnderlyingLeg>,
            shortUnderlying: List<OsUnderlyingLeg>,
        ): Strategy = ProtectivePutStrategy(longPuts.single(), longUnderlying.single())
    }
}
