/*
 * Draws the spot-price marker: a vertical line at the underlying price, mapped linearly from
 * state.xRange onto the span from originX to the canvas width.
 */
package com.weldenor.trading.lot.app.plot.renderer

import com.weldenor.trading.lot.app.plot.PnLDiagramState
import org.jetbrains.skia.Canvas

/**
 * Draws a vertical line indicating the current spot price.
 */
class SpotLineRenderer : PnLRenderer {
    override fun render(
        canvas: Canvas,
        state: PnLDiagramState,
    ) {
        // Nothing is drawn when the data carries no underlying price.
        val price = state.data.underlyingPrice ?: return
        val layout = state.layout
        val theme = state.theme

        val left = layout.originX
        val top = 0f
        val right = state.width
        val bottom = layout.originY

        // With xRange 90..110, a price of 95 gives 0.25, a quarter of the way across.
        val relative =
            ((price - state.xRange.start) / (state.xRange.endInclusive - state.xRange.start)).toFloat()
        val x = left + relative * (right - left)
        canvas.drawLine(x, top, x, bottom, theme.spotLinePaint)
    }
}
