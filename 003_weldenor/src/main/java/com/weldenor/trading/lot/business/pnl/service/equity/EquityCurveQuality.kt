package com.weldenor.trading.lot.business.pnl.service.equity

/**
 * Counters describing how clean the inputs behind an [EquityCurveData] were.
 * All fields are zero/false for the [NONE] value.
 */
data class EquityCurveQuality(
    /** Number of sample days on which an open contract's last known mark was carried forward. */
    val carriedForwardDays: Int = 0,
    /** Number of sample days on which an open contract had no usable price. */
    val daysWithoutPrice: Int = 0,
    /** Number of open lots whose mark FX rate could not be resolved. */
    val lotsWithoutFx: Int = 0,
    /** True when a live mark was appended to the curve. */
    val liveEndpoint: Boolean = false,
) {
    /**
     * A shared default instance is fine because data classes are immutable here; callers derive
     * changed copies with copy().
     */
    companion object {
        /** Neutral value; the default quality of an [EquityCurveData]. */
        val NONE = EquityCurveQuality()
    }
}
