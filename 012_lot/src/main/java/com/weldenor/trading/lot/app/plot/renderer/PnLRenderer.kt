package com.weldenor.trading.lot.app.plot.renderer

import com.weldenor.trading.lot.app.plot.PnLDiagramState
import org.jetbrains.skia.Canvas

/**
 * Renders a particular visual element of the PnL diagram.
 */
interface PnLRenderer {
    /**
     * Called once per frame with the same state for every element; implementations draw directly
     * onto the canvas.
     */
    fun render(
        canvas: Canvas,
        state: PnLDiagramState,
    )
}
