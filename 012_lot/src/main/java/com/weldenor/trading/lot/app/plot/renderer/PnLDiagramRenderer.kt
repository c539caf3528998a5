/*
 * Combines several PnLRenderer instances into one, passing the same canvas and state to each in
 * list order, so later renderers paint over earlier ones.
 */
package com.weldenor.trading.lot.app.plot.renderer

import com.weldenor.trading.lot.app.plot.PnLDiagramState
import org.jetbrains.skia.Canvas

/**
 * Runs sub renderers in list order.
 */
class PnLDiagramRenderer(
    private val renderers: List<PnLRenderer>,
) : PnLRenderer {
    override fun render(
        canvas: Canvas,
        state: PnLDiagramState,
    ) {
        renderers.forEach { renderer ->
            renderer.render(canvas, state)
        }
    }
}
