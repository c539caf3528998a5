package com.weldenor.trading.lot.app.plot

/**
 * Grouped cursor information.
 *
 * Contains both pixel coordinates (for screen positioning) and data values
 * (for displaying in crosshair labels).
 */
data class CursorInfo(
    val pixelX: Float,
    val pixelY: Float,
    val dataX: Double,
    val dataY: Double
)
