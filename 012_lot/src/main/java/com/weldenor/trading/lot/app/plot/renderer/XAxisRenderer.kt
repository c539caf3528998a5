/*
 * Draws the horizontal x axis of the PnL diagram along the bottom edge of the plot area, then a
 * tick mark and a centered label for each tick value in the layout. Tick values are mapped
 * linearly from state.xRange onto the pixels between layout.originX and the right edge of the
 * canvas.
 */
package com.weldenor.trading.lot.app.plot.renderer

import com.weldenor.trading.lot.app.plot.PnLDiagramState
import org.jetbrains.skia.Canvas

internal class XAxisRenderer : PnLRenderer {

    override fun render(canvas: Canvas, state: PnLDiagramState) {
        val theme = state.theme
        val layout = state.layout
        val xLayout = layout.xAxis

        val axisY = layout.originY
        val axisLeft = layout.originX
        val axisRight = state.width

        // Achse (waagerechte Linie am unteren Rand des Plotbereichs)
        canvas.drawLine(axisLeft, axisY, axisRight, axisY, theme.axisPaint)

        val font = theme.axisLabelFont
        val fontMetrics = font.metrics
        val plotWidth = state.width - axisLeft
        val tickLength = theme.tickLength
        val xRange = state.xRange

        // zip pairs ticks with labels by index and stops at the shorter list, so a tick without a
        // matching label is not drawn.
        xLayout.ticks.zip(xLayout.labels).forEach { (value, label) ->
            val x = mapValueToX(xRange, axisLeft, plotWidth, value)

            // Skia's y grows downward, so the tick hangs below the axis, toward the labels.
            canvas.drawLine(x, axisY, x, axisY + tickLength, theme.axisPaint)

            val labelWidth = font.measureText(label, theme.axisLabelPaint).width
            val labelX = x - labelWidth / 2f
            // All labels share one baseline near the canvas bottom, raised by the descent so that
            // descenders stay above the padding.
            val labelY = state.height - theme.axisLabelPadding - fontMetrics.descent
            canvas.drawString(label, labelX, labelY, font, theme.axisLabelPaint)
        }
    }

    private fun mapValueToX(
        xRange: ClosedRange<Double>,
        axisLeft: Float,
        plotWidth: Float,
        value: Double,
    ): Float {
        // Example: with range 0..100, axisLeft 50 and plotWidth 400, the value 25 gives ratio 0.25
        // and x 150; values outside the range land outside the plot.
        val ratio = ((value - xRange.start) / (xRange.endInclusive - xRange.start)).toFloat()
        return axisLeft + ratio * plotWidth
    }
}
