/*
 * Holds one fixed view of the equity chart that every layer renderer reads: the data, size, theme,
 * cursor pixel position and value ranges. Ranges passed in by the caller are kept as given.
 * Missing ranges are derived at construction, the time range first and then the PnL range within
 * that time range. Layout and cursor info are computed lazily on first access and then reused.
 */
package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.app.plot.ChartTheme
import com.weldenor.trading.lot.app.plot.CursorPixels
import com.weldenor.trading.lot.business.pnl.service.equity.EquityCurveData

/**
 * Immutable rendering state for the equity curve node.
 *
 * Layout coordinates are computed for this state's dimensions.
 * Composition of renderers reads values directly from here.
 */
class EquityCurveSnapshot(
    val data: EquityCurveData,
    initialTimeRange: LongRange? = null,
    initialPnlRange: ClosedRange<Double>? = null,
    val theme: ChartTheme,
    val width: Float,
    val height: Float,
    private val cursorPixels: CursorPixels? = null,
    val maskValues: Boolean = false,
    val window: EquityCurveWindow = EquityCurveWindow.ALL,
) {
    val timeRange: LongRange = initialTimeRange
        ?: autoTimeRange(data, window)

    /**
     * Initialized after timeRange because it reads it; swapping the two declarations would make
     * this read timeRange before it is set.
     */
    val pnlRange: ClosedRange<Double> = initialPnlRange
        ?: autoPnlRange(data, timeRange)

    /** Layout coordinates, computed lazily on first access. */
    val layout: EquityCurveLayout by lazy(LazyThreadSafetyMode.NONE) {
        EquityCurveLayoutCalculator.compute(
            timeRange, pnlRange, data.currency,
            height, width, theme, maskValues,
        )
    }

    /** Cursor info derived from the layout, or null when the cursor is outside the plot area. */
    val cursor: EquityCursorInfo? by lazy(LazyThreadSafetyMode.NONE) {
        val px = cursorPixels ?: return@lazy null

        val l = layout
        val plotRight = width
        val plotLeft = l.originX
        val plotTop = l.plotTop
        val plotBottom = l.originY

        val cursorX = px.x.toFloat()
        val cursorY = px.y.toFloat()

        // A cursor outside the plot rectangle gives null. This includes a cursor over the area
        // left of originX.
        if (cursorX !in plotLeft..plotRight || cursorY !in plotTop..plotBottom) return@lazy null

        val w = plotRight - plotLeft
        val h = plotBottom - plotTop
        if (w <= 0f || h <= 0f) return@lazy null

        val xRatio = ((cursorX - plotLeft) / w).toDouble()
        // Screen y grows downward, so y is measured up from plotBottom, and the top edge maps to
        // pnlRange.endInclusive.
        val yRatio = ((plotBottom - cursorY) / h).toDouble()

        // Example: plotLeft 50, width 450 and cursorX 150 give xRatio 100/400 = 0.25. Over a time
        // range of 1000..2000 that is 1000 + 250 = 1250.
        val epochSeconds = timeRange.first + (xRatio * (timeRange.last - timeRange.first)).toLong()
        val pnl = pnlRange.start + yRatio * (pnlRange.endInclusive - pnlRange.start)

        EquityCursorInfo(cursorX, cursorY, epochSeconds, pnl)
    }

    /**
     * Keeps the data, theme, mask flag and cursor pixels, and pins the ranges already derived so a
     * resize does not recompute them. Layout and cursor are rebuilt lazily for the new size.
     */
    fun copyWithSize(newWidth: Float, newHeight: Float): EquityCurveSnapshot =
        EquityCurveSnapshot(
            data = data,
            initialTimeRange = timeRange,
            initialPnlRange = pnlRange,
            theme = theme,
            width = newWidth,
            height = newHeight,
            cursorPixels = cursorPixels,
            maskValues = maskValues,
            window = window,
        )
}
