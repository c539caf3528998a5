/*
 * Holds the view state of the equity curve chart: the data, the theme, optional zoomed time and
 * PnL ranges, and the last cursor position in pixels. Pan and zoom calls turn pixel input into new
 * ranges, and createState takes a snapshot of everything for one render at a given size. A null
 * range means the data's own range is used. That default is read again on each pan or zoom, so
 * reset calls and updateData simply go back to it.
 */
package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.app.plot.ChartTheme
import com.weldenor.trading.lot.app.plot.CursorPixels
import com.weldenor.trading.lot.business.pnl.service.equity.EquityCurveData

/**
 * ViewModel for the equity curve chart.
 */
class EquityCurveViewModel(
    var data: EquityCurveData = EquityCurveData.EMPTY,
    var theme: ChartTheme = ChartTheme(),
) {
    /**
     * Null means the full time range of the data; set only by pan and zoomX.
     */
    var timeRange: LongRange? = null
        private set
    var pnlRange: ClosedRange<Double>? = null
        private set
    private var cursorPixels: CursorPixels? = null

    /**
     * Create the state for rendering.
     */
    fun createState(
        width: Float,
        height: Float,
    ): EquityCurveState {
        return EquityCurveState(
            data = data,
            timeRange = timeRange,
            pnlRange = pnlRange,
            theme = theme,
            width = width,
            height = height,
            cursorPixels = cursorPixels,
        )
    }

    /**
     * Update data.
     */
    fun updateData(newData: EquityCurveData) {
        // Both ranges are cleared so that a zoom made on old data does not hide the new data.
        data = newData
        timeRange = null
        pnlRange = null
    }

    fun pan(
        dxPixels: Double,
        dyPixels: Double,
        totalWidth: Double,
        totalHeight: Double,
    ) {
        val currentTimeRange = timeRange ?: data.timeRange
        val currentPnlRange = pnlRange ?: data.pnlRange
        val timeSpan = currentTimeRange.last - currentTimeRange.first
        val pnlSpan = currentPnlRange.endInclusive - currentPnlRange.start

        // Pixels become time units by their share of the width. For example, with width 1000, span
        // 100000 and dx 100, dTime is -10000. The sign is flipped so that dragging right shows
        // earlier times.
        val dTime = -(dxPixels / totalWidth * timeSpan).toLong()
        val newTimeStart = currentTimeRange.first + dTime
        val newTimeEnd = currentTimeRange.last + dTime

        // This is not negated like dTime. Since screen y grows downward, dragging down (positive
        // dy) raises both ends of the range.
        val dPnl = (dyPixels / totalHeight) * pnlSpan
        val newPnlStart = currentPnlRange.start + dPnl
        val newPnlEnd = currentPnlRange.endInclusive + dPnl

        timeRange = LongRange(newTimeStart, newTimeEnd)
        pnlRange = newPnlStart..newPnlEnd
    }

    fun zoomX(
        factor: Double,
        mouseX: Double,
        width: Double,
    ) {
        val currentTimeRange = timeRange ?: data.timeRange
        val timeSpan = currentTimeRange.last - currentTimeRange.first

        // The time under the mouse stays at the same share of the width after zooming. For
        // example, with span 10000, ratio 0.25 and factor 2, the center is first+2500 and the new
        // span is 5000. The new start is then center-1250.
        val ratio = mouseX / width
        val centerTime = currentTimeRange.first + (ratio * timeSpan).toLong()

        // The span never goes below 3600, however large the factor gets.
        val newSpan = (timeSpan / factor).toLong().coerceAtLeast(3600)
        val newStart = centerTime - (ratio * newSpan).toLong()
        val newEnd = newStart + newSpan

        timeRange = LongRange(newStart, newEnd)
    }

    fun zoomY(
        factor: Double,
        mouseY: Double,
        height: Double,
    ) {
        val currentPnlRange = pnlRange ?: data.pnlRange
        val pnlSpan = currentPnlRange.endInclusive - currentPnlRange.start

        // The ratio is flipped because pixel y is measured from the top, while PnL grows upward.
        val ratio = 1.0 - (mouseY / height)
        val centerPnl = currentPnlRange.start + ratio * pnlSpan

        // The span never goes below 1.0, which stops the range from zooming in without limit.
        val newSpan = (pnlSpan / factor).coerceAtLeast(1.0)
        val newStart = centerPnl - ratio * newSpan
        val newEnd = newStart + newSpan

        pnlRange = newStart..newEnd
    }

    fun resetX() {
        timeRange = null
    }

    fun resetY() {
        pnlRange = null
    }

    fun resetAll() {
        timeRange = null
        pnlRange = null
    }

    /**
     * Update cursor position.
     */
    fun updateCursor(
        x: Double,
        y: Double,
    ) {
        cursorPixels = CursorPixels(x, y)
    }

    /**
     * Clear cursor (cursor left the canvas).
     */
    fun clearCursor() {
        cursorPixels = null
    }
}
