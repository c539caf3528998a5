package com.weldenor.trading.lot.business.pnl.service.equity

/**
 * Series of equity-curve points with derived ranges for charting.
 *
 * ## Derived properties
 *
 * - [timeRange] — first/last point's epochSeconds.
 * - [pnlRange] — min/max cumulativePnl.
 * - [finalPnl] — last point's cumulativePnl.
 * - [isPositive] — whether finalPnl >= 0.
 *
 * ## EMPTY companion
 *
 * Zero points, no currency and neutral quality.
 */
data class EquityCurveData(
    val points: List<EquityDataPoint>,
    val currency: String? = null,
    /** Per-curve data-quality counters; see [EquityCurveQuality]. */
    val quality: EquityCurveQuality = EquityCurveQuality.NONE,
) {
    /** First point's epochSeconds to last point's epochSeconds; 0..0 when there are no points. */
    val timeRange: LongRange by lazy {
        // timeRange takes first and last rather than min and max, so it is only the true span when
        // points are ordered by epochSeconds.
        if (points.isEmpty()) 0L..0L
        else points.first().epochSeconds..points.last().epochSeconds
    }

    /** min/max cumulativePnl across all points; 0.0..0.0 when there are no points. */
    val pnlRange: ClosedRange<Double> by lazy {
        // A single point gives a zero-width range such as 5.0..5.0, so a chart must not divide by
        // the span unguarded.
        if (points.isEmpty()) 0.0..0.0
        else points.minOf { it.cumulativePnl }..points.maxOf { it.cumulativePnl }
    }

    /** P&L at the last point of the curve, or 0.0 when there are no points. */
    val finalPnl: Double
        get() = points.lastOrNull()?.cumulativePnl ?: 0.0

    /** True when the final P&L is >= 0. */
    val isPositive: Boolean
        get() = finalPnl >= 0.0

    /**
     * EMPTY has finalPnl 0.0, so isPositive is true for a curve with no points.
     */
    companion object {
        /** Neutral value — zero points. */
        val EMPTY = EquityCurveData(points = emptyList())
    }
}
