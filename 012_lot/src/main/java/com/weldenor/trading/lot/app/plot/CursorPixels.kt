package com.weldenor.trading.lot.app.plot

/**
 * Cursor pixel coordinates for crosshair rendering.
 */
data class CursorPixels(
    val x: Double,
    val y: Double
)
