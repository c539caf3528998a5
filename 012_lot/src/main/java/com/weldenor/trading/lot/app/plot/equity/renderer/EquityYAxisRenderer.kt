package com.weldenor.trading.lot.app.plot.equity.renderer

import com.weldenor.trading.lot.app.plot.equity.EquityCurveSnapshot
import com.weldenor.trading.lot.app.plot.equity.EquityRenderer
import org.jetbrains.skia.Canvas

/**
 * Draws right-aligned dollar labels in the left Y-axis panel, plus the
 * optional PnL unit label at the top, e.g.:
 *
 * ```
 *   PnL
 *   $1 200   ← top
 *   $900
 *   ...
 *   $-300    ← bottom
 * ```
 */
class EquityYAxisRenderer : EquityRenderer {

    override fun render(canvas: Canvas, state: EquityCurveSnapshot) {
        val theme   = state.theme
        val layout  = state.layout
        val yAxis   = layout.yAxis
        val pnlR    = state.pnlRange

        val top    = layout.plotTop
        val bottom = layout.originY
        val height = bottom - top
        if (height <= 0f || layout.originX <= 0f) return

        val pnlSpan = pnlR.endInclusive - pnlR.start
        if (pnlSpan <= 0.0) return

        val metrics   = theme.axisLabelFont.metrics
        // This is the full ascent-to-descent height, used as the label height for centring and
        // overlap checks.
        val capHeight = metrics.descent - metrics.ascent  // ascent is negative

        // Right edge — labels are right-aligned within the Y-axis panel
        val rightX = layout.originX - theme.tickLength - theme.axisLabelPadding

        // ── PnL unit label (above the top of the Y-axis) ─────────────────────
        val unitBottom: Float?  // bottom edge of unit label text, used to avoid overlap
        if (yAxis.unitLabel != null) {
            val unitWidth = theme.axisLabelFont.measureText(yAxis.unitLabel, theme.axisLabelPaint).width
            // The unit label sits padding pixels below the canvas top; subtracting the negative
            // ascent moves the baseline down so the glyph tops land there.
            val unitY     = theme.axisLabelPadding
            canvas.drawString(
                yAxis.unitLabel,
                rightX - unitWidth,
                unitY - metrics.ascent,
                theme.axisLabelFont,
                theme.axisLabelPaint,
            )
            unitBottom = unitY + capHeight
        } else {
            unitBottom = null
        }

        // ── Dollar labels for each Y tick ─────────────────────────────────────
        yAxis.ticks.zip(yAxis.labels).forEach { (pnl, label) ->
            val yRatio = ((pnl - pnlR.start) / pnlSpan).toFloat()
            val y      = bottom - yRatio * height

            // The Y position is computed before this check but not used for empty labels.
            if (label.isEmpty()) return@forEach

            // Skip a tick that would overlap the unit label
            if (unitBottom != null && y - capHeight / 2f < unitBottom) return@forEach

            val labelWidth = theme.axisLabelFont.measureText(label, theme.axisLabelPaint).width
            val labelX     = rightX - labelWidth
            // Example: capHeight 12, descent 3 puts the baseline 3 px below the tick, so the text
            // spans y-6 to y+6.
            val labelY     = y + capHeight / 2f - metrics.descent  // vertically centred on tick

            canvas.drawString(
                label,
                labelX,
                labelY,
                theme.axisLabelFont,
                theme.axisLabelPaint,
            )
        }
    }
}
