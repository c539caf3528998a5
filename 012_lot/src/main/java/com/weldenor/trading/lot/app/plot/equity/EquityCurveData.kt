package com.weldenor.trading.lot.app.plot.equity

/**
 * Container for equity curve data.
 *
 * @property points Data points ordered by epochSeconds (ascending)
 * @property currency Currency code for display
 */
data class EquityCurveData(
    val points: List<EquityDataPoint>,
    val currency: String? = null
) {
    /** Time range covered by this data (epoch seconds) */
    val timeRange: LongRange by lazy {
        // Empty data yields the single-point range 0..0 rather than an empty range.
        if (points.isEmpty()) {
            0L..0L
        } else {
            // Relies on points being sorted ascending, so the first and last points bound the
            // range without scanning.
            points.first().epochSeconds..points.last().epochSeconds
        }
    }

    /** Range of cumulative P&L values */
    val pnlRange: ClosedRange<Double> by lazy {
        if (points.isEmpty()) {
            0.0..0.0
        } else {
            // Two passes over the points; for cumulative P&L of 5, -3, 8 this gives -3..8.
            val min = points.minOf { it.cumulativePnl }
            val max = points.maxOf { it.cumulativePnl }
            min..max
        }
    }

    /** Final cumulative P&L */
    val finalPnl: Double
        get() = points.lastOrNull()?.cumulativePnl ?: 0.0

    /** Whether the final P&L is zero or positive */
    val isPositive: Boolean
        get() = finalPnl >= 0

    /**
     * EMPTY reports a time range of 0..0, a P&L range of 0.0..0.0, a final P&L of 0.0, and counts
     * as positive.
     */
    companion object {
        /** Empty data instance */
        val EMPTY = EquityCurveData(emptyList())
    }
}
