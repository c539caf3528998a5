/*
 * Fixes the axis ranges, layout and cursor readout for one rendering of a PnLDiagramData at a
 * given pixel size. Each range comes from the caller or is computed by PnLCalculator, and x is
 * resolved first because the y estimate uses it. Layout and cursor are computed lazily on first
 * access without synchronisation. copyWithSize passes the resolved ranges on, so a resize keeps
 * the same data window.
 */
package com.weldenor.trading.lot.app.plot

import com.weldenor.trading.lot.app.plot.layout.DiagramLayout
import com.weldenor.trading.lot.app.plot.layout.DiagramLayoutCalculator

class PnLDiagramState(
    val data: PnLDiagramData,
    initialXRange: ClosedRange<Double>? = null,
    initialYRange: ClosedRange<Double>? = null,
    val theme: ChartTheme,
    val width: Float,
    val height: Float,
    private val cursorPixels: CursorPixels? = null
) {

    val xRange: ClosedRange<Double> = initialXRange ?: PnLCalculator.computeAutoXRange(data)
    /**
     * Must be declared after xRange, since the estimate is made over that x range.
     */
    val yRange: ClosedRange<Double> = initialYRange ?: PnLCalculator.estimatePnLRange(data, xRange)

    internal val layout: DiagramLayout by lazy(LazyThreadSafetyMode.NONE) {
        DiagramLayoutCalculator.computeFullLayout(xRange, yRange, data.currency, height, width, theme)
    }

    /**
     * Null when no cursor pixels were given, the point lies outside the plot area, or that area
     * has zero or negative size.
     */
    val cursor: CursorInfo? by lazy(LazyThreadSafetyMode.NONE) {
        cursorPixels?.let { pixels ->
            val plotLeft = layout.originX
            val plotRight = width
            val plotTop = 0f
            val plotBottom = layout.originY
            val x = pixels.x.toFloat()
            val y = pixels.y.toFloat()

            if (x in plotLeft..plotRight && y in plotTop..plotBottom) {
                val plotW = (plotRight - plotLeft)
                val plotH = (plotBottom - plotTop)
                if (plotW <= 0f || plotH <= 0f) null else {

                    val fractionX = (x - plotLeft) / plotW
                    // measured upwards from the bottom of the plot area
                    val fractionY = (plotBottom - y) / plotH

                    // This is a linear map onto the data ranges: with an x range of 80..120 and
                    // fractionX 0.25, dataX is 90.
                    CursorInfo(
                        pixelX = x,
                        pixelY = y,
                        dataX = xRange.start + fractionX.toDouble() * (xRange.endInclusive - xRange.start),
                        dataY = yRange.start + fractionY.toDouble() * (yRange.endInclusive - yRange.start)
                    )
                }
            } else null
        }
    }

    /**
     * Passing the current ranges as the initial ones skips recomputing them, while the cursor
     * stays in pixels and is mapped again against the new layout.
     */
    fun copyWithSize(newWidth: Float, newHeight: Float): PnLDiagramState {
        return PnLDiagramState(
            data = data,
            initialXRange = xRange,
            initialYRange = yRange,
            theme = theme,
            width = newWidth,
            height = newHeight,
            cursorPixels = cursorPixels
        )
    }
}
