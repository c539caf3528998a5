package com.weldenor.trading.lot.app.plot.interaction

/**
 * Pan step in pixel deltas since the previous drag event, together with
 * the node's current width and height.
 */
data class PanEvent(
    val dxPixels: Double,
    val dyPixels: Double,
    val totalWidth: Double,
    val totalHeight: Double,
) : InteractionEvent()
