/*
 * Draws the vertical y axis from the canvas top down to layout.originY at layout.originX, with a
 * tick and a right-aligned label for each tick value. Values are mapped linearly from state.yRange
 * onto that height, with the start of the range at the bottom.
 */
package com.weldenor.trading.lot.app.plot.renderer

import com.weldenor.trading.lot.app.plot.PnLDiagramState
import org.jetbrains.skia.Canvas

internal class YAxisRenderer : PnLRenderer {

    override fun render(canvas: Canvas, state: PnLDiagramState) {
        val theme = state.theme
        val layout = state.layout
        val yLayout = layout.yAxis

        val axisX = layout.originX
        val axisTop = 0f
        val axisBottom = layout.originY

        // Achse (senkrechte Linie am linken Rand)
        canvas.drawLine(axisX, axisTop, axisX, axisBottom, theme.axisPaint)

        val font = theme.axisLabelFont
        val fontMetrics = font.metrics
        val plotHeight = axisBottom - axisTop
        val tickLength = theme.tickLength
        val yRange = state.yRange

        yLayout.ticks.zip(yLayout.labels).forEach { (value, label) ->
            val y = mapValueToY(yRange, axisBottom, plotHeight, value)

            // The tick points left, away from the plot area.
            canvas.drawLine(axisX - tickLength, y, axisX, y, theme.axisPaint)

            val labelWidth = font.measureText(label, theme.axisLabelPaint).width
            // The label's right edge ends tickLength plus axisLabelPadding to the left of the
            // axis, so labels of any width line up.
            val labelX = axisX - tickLength - theme.axisLabelPadding - labelWidth
            // Skia gives ascent as negative and descent as positive, so subtracting half their sum
            // centers the text vertically on the tick; for example, ascent -12 and descent 4 put
            // the baseline at y + 4.
            val labelY = y - (fontMetrics.ascent + fontMetrics.descent) / 2f
            canvas.drawString(label, labelX, labelY, font, theme.axisLabelPaint)
        }
    }

    private fun mapValueToY(
        yRange: ClosedRange<Double>,
        axisBottom: Float,
        plotHeight: Float,
        value: Double,
    ): Float {
        val ratio = ((value - yRange.start) / (yRange.endInclusive - yRange.start)).toFloat()
        // Subtracting flips the direction for screen coordinates: with range -50..50, axisBottom
        // 300 and plotHeight 300, the value 0 gives ratio 0.5 and y 150.
        return axisBottom - ratio * plotHeight
    }
}
