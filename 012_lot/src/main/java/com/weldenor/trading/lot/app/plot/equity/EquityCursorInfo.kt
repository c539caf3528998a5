package com.weldenor.trading.lot.app.plot.equity

/**
 * Information about the cursor position on the equity curve.
 */
data class EquityCursorInfo(
    val pixelX: Float,
    val pixelY: Float,
    val epochSeconds: Long,
    val pnlValue: Double
)
