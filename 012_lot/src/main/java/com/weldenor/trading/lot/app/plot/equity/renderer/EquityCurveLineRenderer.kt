package com.weldenor.trading.lot.app.plot.equity.renderer

import com.weldenor.trading.lot.app.plot.equity.EquityCurveSnapshot
import com.weldenor.trading.lot.app.plot.equity.EquityRenderer
import com.weldenor.trading.lot.app.plot.renderer.CurveStyle
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.Point
import org.jetbrains.skia.Rect

/**
 * Draws the equity curve as a line — with an optional filled area between
 * the curve and the zero line.
 *
 * **Fill:** semi-transparent area between the curve and the zero line, where
 * it acts as a profit/loss zone indicator:
 *  - Curve above zero → zone is above, fill sits in the profit region
 *  - Curve below zero → zone is below, fill sits in the loss region
 *
 * Points are limited to the visible time window plus one neighbour on each
 * side so the line extends beyond the plot edges cleanly.
 *
 * @param lineStyle     Stroke style for the curve line.
 * @param fillEnabled   Whether to draw the fill area.
 * @param fillOpacity   Alpha of the fill [0.0, 1.0]. Ignored if [fillEnabled] is false.
 */
class EquityCurveLineRenderer(
    private val lineStyle: CurveStyle,
    private val fillEnabled: Boolean = true,
    private val fillOpacity: Float = 0.15f,
) : EquityRenderer {

    override fun render(canvas: Canvas, state: EquityCurveSnapshot) {
        val layout = state.layout
        // originY is the plot's bottom pixel; zero or less leaves no vertical room, and NaN fails
        // the comparison so it is tested separately.
        if (layout.originY <= 0f || !layout.originY.isFinite()) return
        if (!layout.originX.isFinite()) return

        val points = computePoints(state)
        // A path needs at least two points to draw a segment; one point or none draws nothing.
        if (points.size < 2) return
        // Any non-finite coordinate would corrupt the whole path, so the curve is skipped rather
        // than drawn partly.
        if (points.any { !it.x.isFinite() || !it.y.isFinite() }) return

        // The clip keeps the neighbour points outside the time window from drawing over the axis
        // panels; save/restore limits it to this renderer.
        canvas.save()
        canvas.clipRect(Rect(layout.originX, layout.plotTop, state.width, layout.originY))

        if (fillEnabled) {
            // Clamping keeps the fill floor inside the clip rect, e.g. a range of 100..500 puts $0
            // below originY, so the floor becomes originY.
            drawFill(canvas, points, baseY = zeroLineY(state).coerceIn(layout.plotTop, layout.originY))
        }

        drawLine(canvas, points)
        canvas.restore()
    }

    /**
     * Returns the Y pixel of the $0 zero line (unclamped; falls back to originY
     * when the PnL range is empty).
     *
     * The caller clamps it to the visible plot area so the fill doesn't extend outside the clip rect:
     * - $0 is off-screen above  → baseY = plotTop   (fill floor at the top of the chart)
     * - $0 is off-screen below  → baseY = originY   (fill floor at the bottom)
     * - $0 is inside the range  → baseY = wherever $0 actually sits
     */
    private fun zeroLineY(state: EquityCurveSnapshot): Float {
        val layout = state.layout
        val pnlRange = state.pnlRange
        val pnlSpan = pnlRange.endInclusive - pnlRange.start
        // An empty or inverted range would divide by zero, so the bottom edge is used instead.
        if (pnlSpan <= 0.0) return layout.originY
        val plotH = layout.originY - layout.plotTop
        // Example: range -100..300, plotTop 0, originY 400 gives 400 - 0.25 * 400 = 300.
        return layout.originY - ((0.0 - pnlRange.start) / pnlSpan).toFloat() * plotH
    }

    /**
     * Closed fill area: starts at the first point's X on the zero line,
     * follows the curve, then drops back down to the last point's X on the zero line.
     * Using first/last point X (not plotLeft/plotRight) keeps the fill within
     * the data range — important when the latest data point is not at the right edge.
     */
    private fun drawFill(canvas: Canvas, points: List<Point>, baseY: Float) {
        val fillPath = PathBuilder().apply {
            moveTo(points.first().x, baseY)          // bottom-left, anchored to first point
            for (pt in points) lineTo(pt.x, pt.y)
            // Closing at the last point's X, not the right edge, keeps the fill under the data
            // only.
            lineTo(points.last().x, baseY)            // bottom-right, anchored to last point
        }.detach()

        // Starting from the line's paint keeps its other settings; only mode and colour are
        // replaced.
        val fillPaint = lineStyle.createPaint().apply {
            mode        = PaintMode.FILL
            color       = applyAlpha(lineStyle.color, fillOpacity)
        }
        canvas.drawPath(fillPath, fillPaint)
    }

    private fun drawLine(canvas: Canvas, points: List<Point>) {
        val linePath = PathBuilder().apply {
            moveTo(points.first().x, points.first().y)
            for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
        }.detach()
        canvas.drawPath(linePath, lineStyle.createPaint())
    }

    /**
     * Build plot points for the equity curve.
     *
     * Takes the subset of the data points that falls within the visible time window
     * PLUS one neighbour before and one after, so the line extends beyond the
     * plot edges instead of stopping abruptly at the boundary.
     */
    private fun computePoints(state: EquityCurveSnapshot): List<Point> {
        val data = state.data
        // An empty series gives an empty list, which render treats as nothing to draw.
        if (data.points.isEmpty()) return emptyList()

        val layout   = state.layout
        val timeR    = state.timeRange
        val pnlR     = state.pnlRange
        val left     = layout.originX
        val right    = state.width
        val top      = layout.plotTop
        val bottom   = layout.originY

        val plotW = right - left
        val plotH = bottom - top
        if (plotW <= 0f || plotH <= 0f) return emptyList()

        val timeSpan = (timeR.last - timeR.first).toDouble()
        val pnlSpan  = pnlR.endInclusive - pnlR.start
        // Both spans are divisors below; zero or negative spans would give infinite or NaN ratios.
        if (timeSpan <= 0.0 || pnlSpan <= 0.0) return emptyList()

        // Find start index — first point at or after visible window start
        val firstVisible = data.points.indexOfFirst { it.epochSeconds >= timeR.first }
            .let { if (it < 0) data.points.size else it }
        // Find end index — last point at or before visible window end
        val lastVisible = data.points.indexOfLast { it.epochSeconds <= timeR.last }

        // Add one neighbour on each side so the line extends past the plot edges
        val startIdx = (firstVisible - 1).coerceAtLeast(0)
        // If every point lies before the window, lastVisible is the last index and firstVisible is
        // size, so one trailing point is kept, which render then rejects as fewer than two.
        val endIdx   = (lastVisible  + 1).coerceAtMost(data.points.lastIndex)

        // Happens when lastVisible is -1 and firstVisible is 0 plus no earlier point, e.g. all
        // points after the window with none fitting before it.
        if (startIdx > endIdx) return emptyList()

        return data.points
            .subList(startIdx, endIdx + 1)
            .mapNotNull { pt ->
                val xRatio = (pt.epochSeconds - timeR.first) / timeSpan
                val yRatio = (pt.cumulativePnl - pnlR.start) / pnlSpan
                val px = left + (xRatio * plotW).toFloat()
                val py = bottom - (yRatio * plotH).toFloat()
                // Points that map to non-finite pixels are dropped instead of aborting the whole
                // curve.
                if (px.isFinite() && py.isFinite()) Point(px, py) else null
            }
    }

    /** Returns [argb] with alpha channel replaced by [alpha] (0.0–1.0). */
    private fun applyAlpha(argb: Int, alpha: Float): Int {
        // Alpha outside 0..1 is clamped; 0.15 gives 38.
        val a = (alpha * 255).toInt().coerceIn(0, 255)
        // The RGB bits are kept and the original alpha is discarded.
        return (a shl 24) or (argb and 0x00FFFFFF)
    }

    /**
     * Kotlin's stdlib Float.isFinite does the same; this local one takes its place inside the
     * class.
     */
    private fun Float.isFinite() = !isNaN() && !isInfinite()
}
