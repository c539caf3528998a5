/*
 * Draws the cursor crosshair across the plot area and a boxed value label on each axis. render
 * reads pixel and data coordinates from state.cursor and draws both guides. It then formats each
 * data value with decimals inferred from that axis's tick spacing, via inferStep and
 * decimalsForStep, before placing the label boxes.
 */
package com.weldenor.trading.lot.app.plot.renderer

import com.weldenor.trading.lot.app.plot.PnLDiagramState
import java.util.Locale
import kotlin.math.roundToLong
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Rect

/**
 * Draws crosshair guides and their axis value labels.
 */
class CrosshairRenderer : PnLRenderer {
    override fun render(
        canvas: Canvas,
        state: PnLDiagramState,
    ) {
        // With no cursor in the state nothing is drawn.
        val cursor = state.cursor ?: return
        val theme = state.theme
        val layout = state.layout

        val left = layout.originX
        val right = state.width
        val top = 0f
        val bottom = layout.originY

        // The vertical guide spans from the canvas top to originY; the horizontal one spans from
        // originX to the right edge.
        canvas.drawLine(cursor.pixelX, top, cursor.pixelX, bottom, theme.crosshairPaint)
        canvas.drawLine(left, cursor.pixelY, right, cursor.pixelY, theme.crosshairPaint)

        val xValueLabel = formatValue(cursor.dataX, layout.xAxis.ticks)
        val yValueLabel = formatValue(cursor.dataY, layout.yAxis.ticks)

        drawXAxisLabel(canvas, state, cursor.pixelX, xValueLabel)
        drawYAxisLabel(canvas, state, cursor.pixelY, yValueLabel)
    }

    private fun drawXAxisLabel(
        canvas: Canvas,
        state: PnLDiagramState,
        centerX: Float,
        label: String,
    ) {
        val theme = state.theme
        val font = theme.axisLabelFont
        val metrics = font.metrics
        val padding = theme.crosshairLabelPadding
        val paint = theme.axisLabelPaint
        val backgroundPaint = theme.crosshairLabelBackgroundPaint

        val measuredWidth = font.measureText(label, paint).width
        val width = measuredWidth + 2f * padding
        val usableRight = state.layout.originX
        val usableRightMax = state.width
        // When the box is wider than the plot area, nothing is drawn.
        if (usableRightMax - usableRight < width) return
        // The width check above guarantees usableRight is at most usableRightMax - width, which
        // coerceIn requires. The box centres on the cursor and slides back inside, e.g. a centre
        // of 20 with originX 50 puts its left edge at 50.
        val rectLeft =
            (centerX - width / 2f)
                .coerceIn(usableRight, usableRightMax - width)
        val rectRight = rectLeft + width
        // A box with a non-positive width is not drawn.
        if (rectRight <= rectLeft) return

        val baselineY = state.height - theme.axisLabelPadding - metrics.descent
        val rectTopRaw = baselineY + metrics.ascent - padding
        val rectBottomRaw = baselineY + metrics.descent + padding

        // A box reaching below the canvas moves up by the excess: height 400, axisLabelPadding 4
        // and padding 6 give a raw bottom of 402, so both edges rise by 2.
        val overflow = (rectBottomRaw - state.height).takeIf { it > 0 } ?: 0f
        val rectTop = rectTopRaw - overflow
        val rectBottom = rectBottomRaw - overflow

        canvas.drawRect(Rect(rectLeft, rectTop, rectRight, rectBottom), backgroundPaint)
        canvas.drawString(label, rectLeft + padding, baselineY, font, paint)
    }

    private fun drawYAxisLabel(
        canvas: Canvas,
        state: PnLDiagramState,
        centerY: Float,
        label: String,
    ) {
        val theme = state.theme
        val font = theme.axisLabelFont
        val metrics = font.metrics
        val padding = theme.crosshairLabelPadding
        val paint = theme.axisLabelPaint
        val backgroundPaint = theme.crosshairLabelBackgroundPaint

        val measuredWidth = font.measureText(label, paint).width
        val width = measuredWidth + 2f * padding
        val height = metrics.descent - metrics.ascent + 2f * padding

        // The box is right-aligned against the tick marks; if it is too wide its left edge is
        // pinned at 0, and if no width is left it is skipped.
        val rectRightMax = state.layout.originX - theme.tickLength - theme.axisLabelPadding
        val rectLeftMin = 0f
        val rectLeft = (rectRightMax - width).takeIf { it >= rectLeftMin } ?: rectLeftMin
        val rectRight = rectRightMax
        if (rectRight <= rectLeft) return

        val rectTopRaw = centerY - height / 2f
        val rectTop = rectTopRaw.coerceIn(0f, state.height - height)
        val rectBottom = rectTop + height

        canvas.drawRect(Rect(rectLeft, rectTop, rectRight, rectBottom), backgroundPaint)

        // Skia's ascent is negative, so this baseline lies one ascent below the padded top.
        val baselineY = rectTop + padding - metrics.ascent
        canvas.drawString(label, rectLeft + padding, baselineY, font, paint)
    }

    private fun formatValue(
        value: Double,
        ticks: List<Double>,
    ): String {
        // Values within 5e-10 of zero are printed as zero, avoiding output such as -0.00.
        val normalized = if (kotlin.math.abs(value) < 5e-10) 0.0 else value
        val precision = decimalsForStep(inferStep(ticks))
        return String.format(Locale.US, "%.${precision}f", normalized)
    }

    private fun inferStep(ticks: List<Double>): Double? {
        if (ticks.size < 2) return null
        var minDelta = Double.MAX_VALUE
        for (i in 0 until ticks.size - 1) {
            val delta = kotlin.math.abs(ticks[i + 1] - ticks[i])
            // Zero gaps from repeated ticks are skipped; the smallest positive gap is the step,
            // e.g. ticks 0, 0.25 and 0.5 give 0.25.
            if (delta > 0 && delta < minDelta) {
                minDelta = delta
            }
        }
        return if (minDelta == Double.MAX_VALUE) null else minDelta
    }

    private fun decimalsForStep(step: Double?): Int {
        if (step == null || step.isNaN() || step.isInfinite() || step == 0.0) {
            return 2
        }
        var value = step
        var decimals = 0
        val epsilon = 1e-9
        // Multiplies by ten until the step is a whole number, capped at six decimals: 0.25 becomes
        // 2.5 then 25, giving 2, while a step of 1/3 never becomes whole and gives 6.
        while (decimals < 6 && kotlin.math.abs(value - value.roundToLong()) > epsilon) {
            value *= 10.0
            decimals += 1
        }
        return decimals
    }
}
