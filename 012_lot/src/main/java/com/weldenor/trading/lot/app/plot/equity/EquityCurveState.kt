/*
 * Holds an equity chart's data, look, size, cursor and optional pinned axis ranges. An unset range
 * falls back to one computed from the data and window.
 */
package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.app.plot.ChartTheme
import com.weldenor.trading.lot.app.plot.CursorPixels
import com.weldenor.trading.lot.business.pnl.service.equity.EquityCurveData

data class EquityCurveState(
    val data: EquityCurveData = EquityCurveData.EMPTY,
    val theme: ChartTheme = ChartTheme(),
    val timeRange: LongRange? = null,
    val pnlRange: ClosedRange<Double>? = null,
    val cursorPixels: CursorPixels? = null,
    val width: Float = 0f,
    val height: Float = 0f,
    val maskValues: Boolean = false,
    val window: EquityCurveWindow = EquityCurveWindow.ALL,
) {
    /**
     * Example: with no pinned range and window WEEK, the range ends at the last point and starts
     * 604800 seconds earlier.
     */
    fun visibleTimeRange(): LongRange = timeRange ?: autoTimeRange(data, window)

    /**
     * Fits the Y axis to the resolved time range, so a pinned time range also narrows the
     * automatic PnL range.
     */
    fun visiblePnlRange(): ClosedRange<Double> = pnlRange ?: autoPnlRange(data, visibleTimeRange())

    /**
     * Copies the pinned ranges as stored, so unset ranges stay null in the snapshot.
     */
    fun createSnapshot(): EquityCurveSnapshot = EquityCurveSnapshot(
        data = data,
        initialTimeRange = timeRange,
        initialPnlRange = pnlRange,
        theme = theme,
        width = width,
        height = height,
        cursorPixels = cursorPixels,
        maskValues = maskValues,
        window = window,
    )
}
