/*
 * Draws a horizontal line across the plot area at the y position of PnL value zero, using the same
 * linear mapping as the y axis.
 */
package com.weldenor.trading.lot.app.plot.renderer

import com.weldenor.trading.lot.app.plot.PnLDiagramState
import org.jetbrains.skia.Canvas

internal class ZeroLineRenderer : PnLRenderer {

    override fun render(canvas: Canvas, state: PnLDiagramState) {
        val layout = state.layout
        val yRange = state.yRange

        // Null-Linie nur zeichnen, wenn der Y-Bereich den Nullpunkt überspannt.
        if (yRange.start > 0.0 || yRange.endInclusive < 0.0) return

        val plotLeft = layout.originX
        val plotRight = state.width
        val plotTop = 0f
        val plotBottom = layout.originY

        // Example: with yRange -20..60, the ratio is 0.25, so with plotBottom 400 the line sits at
        // y 300. A range that starts or ends exactly at zero still draws, at the bottom or top
        // edge.
        val ratio = ((0.0 - yRange.start) / (yRange.endInclusive - yRange.start)).toFloat()
        val zeroY = plotBottom - ratio * (plotBottom - plotTop)

        canvas.drawLine(plotLeft, zeroY, plotRight, zeroY, state.theme.zeroLinePaint)
    }
}
