package com.weldenor.trading.lot.app.plot.interaction

/**
 * The factor is passed to the view model as it stands; its meaning as zoom in or out is set there.
 */
data class ZoomXEvent(
    val factor: Double,
    val mouseX: Double,    // pixels, relative to chart left edge
    val totalWidth: Double,
) : InteractionEvent()
