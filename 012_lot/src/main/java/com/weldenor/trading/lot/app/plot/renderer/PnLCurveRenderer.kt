/*
 * Draws a PnL curve by sampling one point per pixelStep across the plot width. Each point's PnL
 * comes from PnLCalculator.computePnLAtPrice at this renderer's timeFraction, and the points are
 * joined into one stroked path.
 */
package com.weldenor.trading.lot.app.plot.renderer

import com.weldenor.trading.lot.app.plot.PnLCalculator
import com.weldenor.trading.lot.app.plot.PnLDiagramState
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.Point

/**
 * Renders a PnL curve at the given time fraction.
 */
class PnLCurveRenderer(
    private val style: CurveStyle,
    private val timeFraction: Double,
) : PnLRenderer {
    override fun render(
        canvas: Canvas,
        state: PnLDiagramState,
    ) {
        val points = computePoints(state)
        if (points.size < 2) {
            return
        }
        val path = PathBuilder()
        path.moveTo(points.first().x, points.first().y)
        for (i in 1 until points.size) {
            path.lineTo(points[i])
        }
        val skiaPath = path.detach()
        // A new Paint is built from the style on each render.
        canvas.drawPath(skiaPath, style.createPaint())
    }

    private fun computePoints(
        state: PnLDiagramState,
        pixelStep: Float = 1f,
    ): List<Point> {
        val layout = state.layout
        val data = state.data
        val left = layout.originX
        val right = state.width
        val bottom = layout.originY
        val top = 0f
        val xRange = state.xRange
        val yRange = state.yRange
        val xSpan = (xRange.endInclusive - xRange.start)
        val ySpan = (yRange.endInclusive - yRange.start)
        val width = right - left
        val height = bottom - top
        // There are at least two steps, so at least three points; a width of 300.7 gives 300 steps
        // and 301 points ending at left + 300.
        val steps = (width / pixelStep).toInt().coerceAtLeast(2)
        val points = ArrayList<Point>(steps + 1)
        for (i in 0..steps) {
            val x = left + i * pixelStep
            val relX = (i * pixelStep) / width
            // relX runs from 0 at originX toward 1 at the right edge.
            val domainX = xRange.start + relX * xSpan
            val domainY = PnLCalculator.computePnLAtPrice(data, domainX, timeFraction)
            // Maps yRange.start to the X axis at originY and yRange.endInclusive to the canvas
            // top.
            val relY = ((domainY - yRange.start) / ySpan).toFloat()
            val screenY = bottom - relY * height
            points.add(Point(x, screenY))
        }
        return points
    }
}
