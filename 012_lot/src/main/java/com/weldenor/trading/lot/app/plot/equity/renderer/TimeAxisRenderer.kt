package com.weldenor.trading.lot.app.plot.equity.renderer

import com.weldenor.trading.lot.app.plot.equity.EquityCurveSnapshot
import com.weldenor.trading.lot.app.plot.equity.EquityRenderer
import org.jetbrains.skia.Canvas

/**
 * Draws the X-axis (time) tick labels centered below each tick mark.
 *
 * Each label is horizontally centered on its tick X pixel and vertically placed
 * below the X-axis line, offset by the theme's tick length and axis label padding.
 */
class TimeAxisRenderer : EquityRenderer {

    override fun render(canvas: Canvas, state: EquityCurveSnapshot) {
        val theme  = state.theme
        val layout = state.layout
        val xAxis  = layout.xAxis
        val timeR  = state.timeRange

        val left   = layout.originX
        val right  = state.width
        val width  = right - left
        val bottom = layout.originY
        // A non-positive bottom means there is no plot height above which to hang labels.
        if (width <= 0f || bottom <= 0f) return

        val timeSpan = (timeR.last - timeR.first).toDouble()
        if (timeSpan <= 0.0) return

        xAxis.ticks.zip(xAxis.labels).forEach { (epochSeconds, label) ->
            val tRatio = (epochSeconds - timeR.first) / timeSpan
            // Ticks outside the time window map outside the plot and are still drawn.
            val x      = left + (tRatio * width).toFloat()

            // Center label horizontally on tick X
            val labelWidth = theme.axisLabelFont.measureText(label, theme.axisLabelPaint).width
            val labelX     = x - labelWidth / 2f
            // Subtracting the negative ascent puts the glyph tops just below the tick marks rather
            // than the baseline.
            val labelY     = bottom + theme.tickLength + theme.axisLabelPadding -
                    theme.axisLabelFont.metrics.ascent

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
