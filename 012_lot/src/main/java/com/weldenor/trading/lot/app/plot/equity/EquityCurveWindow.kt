package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.business.pnl.service.equity.EquityCurveData

/**
 * Time window presets for the equity curve.
 *
 * [seconds] is the span of the window, or null for [ALL]; [labelKey] is the
 * key of the preset's label.
 */
enum class EquityCurveWindow(
    val seconds: Long?,
    val labelKey: String,
) {
    WEEK(7L * 24 * 60 * 60, "trades.equity.window.week"),
    MONTH(30L * 24 * 60 * 60, "trades.equity.window.month"),
    QUARTER(91L * 24 * 60 * 60, "trades.equity.window.quarter"),
    HALF_YEAR(182L * 24 * 60 * 60, "trades.equity.window.halfYear"),
    YEAR(365L * 24 * 60 * 60, "trades.equity.window.year"),
    ALL(null, "trades.equity.window.all");
}

private const val DAY = 24 * 60 * 60L

/**
 * Returns the time range the widget should render when the user hasn't pinned one.
 *
 * - For [EquityCurveWindow.ALL]: the data's full range, so the curve fills the chart.
 * - For a windowed view (Week / Month / Quarter / 6M / Y): a window ending at the
 *   latest data point, so the chart shows the most recent [window] worth of history.
 * - With no data: a 1-day window ending "now", so the empty state shows a sensible
 *   frame instead of a zero-width axis.
 */
internal fun autoTimeRange(data: EquityCurveData, window: EquityCurveWindow): LongRange {
    val dataRange = data.timeRange
    // A single point or a zero-width range is usable only with a preset window, since that window
    // supplies its own width; for ALL it would give a zero-width axis.
    val hasUsableDataRange = data.points.isNotEmpty() &&
        (dataRange.first < dataRange.last || window.seconds != null)

    return when {
        !hasUsableDataRange -> {
            val now = System.currentTimeMillis() / 1000
            (now - DAY)..now
        }
        window.seconds == null -> dataRange
        else -> {
            // The window is anchored at the latest data point, not at the current time, so stale
            // data still fills the chart; e.g. WEEK with last 1,000,000 gives 395,200..1,000,000.
            val last = dataRange.last
            val first = last - window.seconds
            first..last
        }
    }
}

/**
 * Returns the PnL range a Y-axis should display by default.
 *
 * It includes the points inside [timeRange] plus the cumulative PnL immediately
 * before it (the "opening PnL" the curve arrives at). Without any such values the
 * data's own PnL range is used. The result is padded by 10%, or by 100 on each
 * side when the range is flat.
 */
internal fun autoPnlRange(data: EquityCurveData, timeRange: LongRange): ClosedRange<Double> {
    // The last point before the window is the value the curve enters at, so the Y-axis must
    // include it even though the point lies off-screen.
    val opening = data.points
        .lastOrNull { it.epochSeconds < timeRange.first }
        ?.cumulativePnl
    val inWindow = data.points
        .filter { it.epochSeconds in timeRange }
        .map { it.cumulativePnl }
    val values = inWindow + listOfNotNull(opening)
    // With nothing in or before the window, the whole data's PnL range is used as a fallback.
    val rawMin = values.minOrNull() ?: data.pnlRange.start
    val rawMax = values.maxOrNull() ?: data.pnlRange.endInclusive
    val min: Double
    val max: Double
    // A flat range would divide the axis by zero, so it gets a fixed 100 on each side.
    if (rawMin == rawMax) {
        min = rawMin - 100.0
        max = rawMax + 100.0
    } else {
        // Ten percent of the span on each side; e.g. -50..150 becomes -70..170.
        val pnlPadding = (rawMax - rawMin) * 0.10
        min = rawMin - pnlPadding
        max = rawMax + pnlPadding
    }
    return min..max
}
