package com.weldenor.trading.lot.app.plot.equity.renderer

import com.weldenor.trading.lot.app.plot.equity.EquityCurveSnapshot
import com.weldenor.trading.lot.app.plot.equity.EquityRenderer
import org.jetbrains.skia.Canvas

/**
 * Draws a prominent horizontal zero line (P&L = $0).
 *
 * The zero line separates the equity curve into:
 * - **Above zero** → total equity profit (zone fills from curve down to this line)
 * - **Below zero** → total equity loss   (zone fills from this line down to the curve)
 *
 * Only drawn when the zero line falls within the currently visible PnL range.
 */
class EquityZeroLineRenderer : EquityRenderer {

    override fun render(canvas: Canvas, state: EquityCurveSnapshot) {
        val layout = state.layout
        val pnlR   = state.pnlRange

        // Zero line not in the current visible range — skip
        if (0.0 !in pnlR.start..pnlR.endInclusive) return

        val top    = layout.plotTop
        val bottom = layout.originY
        val height = bottom - top
        if (height <= 0f || layout.originX <= 0f) return

        val pnlSpan = pnlR.endInclusive - pnlR.start
        // Still needed after the range check: a single-point range 0..0 contains zero but has a
        // zero span.
        if (pnlSpan <= 0.0) return

        // Example: range -200..600 gives t = 0.25, so the line sits a quarter of the way up from
        // the bottom.
        val t = ((0.0 - pnlR.start) / pnlSpan).toFloat()
        val y = bottom - t * height
        if (y.isNaN() || y.isInfinite()) return

        canvas.drawLine(layout.originX, y, state.width, y, state.theme.zeroLinePaint)
    }
}
