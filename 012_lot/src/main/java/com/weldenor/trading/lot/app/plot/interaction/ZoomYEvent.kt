/*
 * Vertical zoom request; the handler forwards all three fields to zoomY.
 */
package com.weldenor.trading.lot.app.plot.interaction

data class ZoomYEvent(
    val factor: Double,
    val mouseY: Double,    // pixels from top
    val totalHeight: Double,
) : InteractionEvent()
