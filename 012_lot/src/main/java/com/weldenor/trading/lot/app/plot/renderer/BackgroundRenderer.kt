package com.weldenor.trading.lot.app.plot.renderer

import com.weldenor.trading.lot.app.plot.PnLDiagramState
import org.jetbrains.skia.Canvas

/**
 * Clears the canvas with the background colour for the current theme.
 */
class BackgroundRenderer : PnLRenderer {
    /**
     * Must run first, since clearing erases anything drawn earlier.
     */
    override fun render(
        canvas: Canvas,
        state: PnLDiagramState,
    ) {
        canvas.clear(state.theme.backgroundColor)
    }
}
