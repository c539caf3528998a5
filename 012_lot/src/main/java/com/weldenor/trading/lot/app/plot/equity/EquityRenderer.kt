package com.weldenor.trading.lot.app.plot.equity

import org.jetbrains.skia.Canvas

/** Renders one particular layer of the equity curve canvas. */
interface EquityRenderer {
    /**
     * Draws the layer contents on [canvas] using [state].
     */
    fun render(canvas: Canvas, state: EquityCurveSnapshot)
}
