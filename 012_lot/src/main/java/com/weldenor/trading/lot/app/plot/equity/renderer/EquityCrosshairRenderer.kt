/*
 * Draws the crosshair for the cursor stored in the snapshot. A vertical and a horizontal line span
 * the plot area, a time tag sits under the X axis, and a PnL tag sits left of the Y axis unless
 * values are masked. Both tags are sized from the axis label font and padding, clamped so they
 * stay inside the plot span, and drawn as a filled box with a border and vertically centred text.
 * Timestamps are shown in New York local time, and the number of PnL decimals depends on the
 * visible PnL span.
 */
package com.weldenor.trading.lot.app.plot.equity.renderer

import com.weldenor.trading.lot.app.plot.equity.EquityCurveSnapshot
import com.weldenor.trading.lot.app.plot.equity.EquityRenderer
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.char
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Rect

class EquityCrosshairRenderer : EquityRenderer {
    private val displayZone = TimeZone.of("America/New_York")

    /**
     * Produces day.month.two-digit-year followed by hour:minute, with dots and a colon as
     * separators.
     */
    private val dateFormatter = LocalDateTime.Format {
        day(); char('.'); monthNumber(); char('.'); yearTwoDigits(2000)
        char(' '); hour(); char(':'); minute()
    }

    override fun render(canvas: Canvas, state: EquityCurveSnapshot) {
        val cursor = state.cursor ?: return
        val theme = state.theme
        val layout = state.layout

        val plotLeft = layout.originX
        val plotRight = state.width
        val plotTop = layout.plotTop
        val plotBottom = layout.originY

        // Skips drawing when the plot area has zero or negative width or height.
        if (plotRight <= plotLeft || plotBottom <= plotTop) return

        val x = cursor.pixelX
        val y = cursor.pixelY
        // Non-finite pixel coordinates are dropped here so no lines or tags are drawn with them.
        if (x.isNaN() || y.isNaN() || x.isInfinite() || y.isInfinite()) return

        canvas.drawLine(x, plotTop, x, plotBottom, theme.crosshairPaint)
        canvas.drawLine(plotLeft, y, plotRight, y, theme.crosshairPaint)

        val timeLabel = formatTime(cursor.epochSeconds)
        drawLabelAtXAxis(canvas, state, x, timeLabel)

        if (!state.maskValues) {
            val pnlLabel = formatPnl(cursor.pnlValue, state.pnlRange)
            drawLabelAtYAxis(canvas, state, y, pnlLabel)
        }
    }

    private fun formatTime(epochSeconds: Long): String {
        val instant = Instant.fromEpochSeconds(epochSeconds)
        return dateFormatter.format(instant.toLocalDateTime(displayZone))
    }

    private fun formatPnl(value: Double, range: ClosedRange<Double>): String {
        val span = range.endInclusive - range.start
        val decimals = decimalPlacesForRange(span)
        return "%.${decimals}f".format(value)
    }

    /**
     * Picks roughly one significant digit for a tenth of the span. A span of 250 gives floor(log10
     * 25) = 1, which becomes 0 after clamping. A span of 3 gives floor(log10 0.3) = −1, so 1
     * decimal. A span of 0.05 gives −3, so 3 decimals. Empty or non-finite spans fall back to 2.
     */
    private fun decimalPlacesForRange(span: Double): Int {
        if (span <= 0.0 || span.isNaN() || span.isInfinite()) return 2
        val magnitude = Math.floor(Math.log10(span / 10.0)).toInt()
        return (-magnitude).coerceIn(0, 4)
    }

    private fun drawLabelAtXAxis(
        canvas: Canvas,
        state: EquityCurveSnapshot,
        x: Float,
        text: String,
    ) {
        val layout = state.layout
        val (labelWidth, labelHeight) = tagSize(state, text)
        val rawLeft = x - labelWidth / 2
        // coerceAtLeast keeps the upper bound from dropping below originX, because coerceIn throws
        // when its max is below its min on a narrow canvas. Example: x 70, width 80, originX 60
        // gives raw 30, clamped to 60.
        val left = rawLeft.coerceIn(layout.originX, (state.width - labelWidth).coerceAtLeast(layout.originX))
        val top = layout.originY + 2f
        drawTag(canvas, state, Rect(left, top, left + labelWidth, top + labelHeight), text)
    }

    private fun drawLabelAtYAxis(
        canvas: Canvas,
        state: EquityCurveSnapshot,
        y: Float,
        text: String,
    ) {
        val layout = state.layout
        val (labelWidth, labelHeight) = tagSize(state, text)
        // The tag is right-aligned 3 px left of the Y axis line, in the axis margin.
        val right = layout.originX - 3f
        val left = right - labelWidth
        val rawTop = y - labelHeight / 2
        val top = rawTop.coerceIn(layout.plotTop, (layout.originY - labelHeight).coerceAtLeast(layout.plotTop))
        drawTag(canvas, state, Rect(left, top, right, top + labelHeight), text)
    }

    private fun tagSize(state: EquityCurveSnapshot, text: String): Pair<Float, Float> {
        val theme = state.theme
        val paint = theme.crosshairLabelTextPaint
        val font = theme.axisLabelFont
        val metrics = font.metrics
        val textWidth = font.measureText(text, paint).width
        val textHeight = metrics.descent - metrics.ascent
        // The height uses the padding less 2 on each side, so tags are tighter vertically than
        // horizontally.
        return (textWidth + 2 * theme.crosshairLabelPadding) to (textHeight + 2 * (theme.crosshairLabelPadding - 2f))
    }

    private fun drawTag(
        canvas: Canvas,
        state: EquityCurveSnapshot,
        rect: Rect,
        text: String,
    ) {
        val theme = state.theme
        val paint = theme.crosshairLabelTextPaint
        val font = theme.axisLabelFont
        val metrics = font.metrics
        canvas.drawRect(rect, theme.crosshairLabelBackgroundPaint)
        // The border is drawn after the fill so that it stays visible on top.
        canvas.drawRect(rect, theme.crosshairLabelBorderPaint)
        val tx = rect.left + theme.crosshairLabelPadding
        // Ascent is negative in font metrics, so this puts the text's visual middle at the rect
        // centre. With ascent −12 and descent 4, the baseline sits 4 px below the centre.
        val ty = (rect.top + rect.bottom) / 2f - (metrics.ascent + metrics.descent) / 2f
        canvas.drawString(text, tx, ty, font, paint)
    }
}
