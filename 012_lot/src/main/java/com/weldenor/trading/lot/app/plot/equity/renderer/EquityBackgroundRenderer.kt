/*
 * Clears the whole canvas to the background colour from the snapshot's theme, which wipes anything
 * drawn earlier in the frame.
 */
package com.weldenor.trading.lot.app.plot.equity.renderer

import com.weldenor.trading.lot.app.plot.equity.EquityCurveSnapshot
import com.weldenor.trading.lot.app.plot.equity.EquityRenderer
import org.jetbrains.skia.Canvas

/**
 * Fills the canvas with the theme's background color.
 */
class EquityBackgroundRenderer : EquityRenderer {
    override fun render(canvas: Canvas, state: EquityCurveSnapshot) {
        canvas.clear(state.theme.backgroundColor)
    }
}
