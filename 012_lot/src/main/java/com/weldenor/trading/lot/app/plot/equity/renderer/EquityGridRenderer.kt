package com.weldenor.trading.lot.app.plot.equity.renderer

import com.weldenor.trading.lot.app.plot.equity.EquityCurveSnapshot
import com.weldenor.trading.lot.app.plot.equity.EquityRenderer
import org.jetbrains.skia.Canvas

/**
 * Draws the background grid:
 *
 *  - **Horizontal lines** at every Y tick value (P&L levels) except zero.
 *    Uses the theme's `gridPaint`.
 *
 *  - **Vertical lines** at every X tick position (tick timestamps).
 *    Uses the theme's `gridXPaint`.
 *
 * Zero line is drawn by [EquityZeroLineRenderer].
 */
class EquityGridRenderer : EquityRenderer {

    override fun render(canvas: Canvas, state: EquityCurveSnapshot) {
        val theme  = state.theme
        val layout = state.layout

        val left   = layout.originX
        val right  = state.width
        val top    = layout.plotTop
        val bottom = layout.originY

        val plotW = right - left
        val plotH = bottom - top
        if (plotW <= 0f || plotH <= 0f) return

        val pnlR    = state.pnlRange
        val pnlSpan = pnlR.endInclusive - pnlR.start
        if (pnlSpan > 0.0) {
            // ── Horizontal P&L grid lines ────────────────────────────────────────
            // One line per Y tick, skipping zero (drawn separately by EquityZeroLineRenderer)
            for (pnl in layout.yAxis.ticks) {
                // Exact equality is enough only because ticks are expected to hit zero exactly; a
                // near-zero tick would still draw a grid line under the zero line.
                if (pnl == 0.0) continue
                val yRatio = ((pnl - pnlR.start) / pnlSpan).toFloat()
                val y = bottom - yRatio * plotH
                // Ticks outside the PnL range map outside the plot and are drawn there, since
                // nothing here clips them.
                canvas.drawLine(left, y, right, y, theme.gridPaint)
            }
        }

        // ── Vertical X tick grid lines ───────────────────────────────────────
        val timeR    = state.timeRange
        val timeSpan = (timeR.last - timeR.first).toDouble()
        // Horizontal lines are already drawn, so an empty time range skips only the vertical ones.
        if (timeSpan <= 0.0) return

        for (tick in layout.xAxis.ticks) {
            val xRatio = (tick - timeR.first) / timeSpan
            val x = left + (xRatio * plotW).toFloat()
            canvas.drawLine(x, top, x, bottom, theme.gridXPaint)
        }
    }
}
