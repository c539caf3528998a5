package com.weldenor.trading.lot.app.plot.interaction

import javafx.scene.Node
import javafx.scene.input.ScrollEvent
import javafx.scene.input.ZoomEvent
import kotlin.math.exp

/**
 * Mouse wheel / trackpad two-finger scroll -> zoom or pan; pinch -> zoom.
 *
 *  - Mouse wheel (deltaY)            zooms about the cursor (Y if pointer on Y axis, else X).
 *  - Option + wheel (deltaY)         zooms Y only.
 *  - Direct or touch scroll          pans via [PanEvent].
 *  - Native pinch ([ZoomEvent])      zooms about the cursor (Y if pointer on Y axis).
 *
 * Total chart bounds are queried lazily from the [Node] so callers don't need to plumb the
 * available dimensions through layout callbacks.
 */
private const val WHEEL_SENSITIVITY = 0.0025

internal fun Node.installWheelAndPinch(
    zoneAt: (x: Double, y: Double) -> ChartZone,
    onEvent: (InteractionEvent) -> Unit,
) {
    // ── Wheel scroll: direct or touch scrolling pans, any other scrolling zooms and the
    // pointer's zone chooses between X and Y zoom.
    addEventHandler(ScrollEvent.SCROLL) { e ->
        val w = boundsInLocal.width
        val h = boundsInLocal.height
        // Zero-size bounds would give meaningless pixel ratios, so such events are dropped
        // unconsumed.
        if (w <= 0 || h <= 0) return@addEventHandler
        // A touch count above zero is treated like direct input, so trackpad scrolling pans
        // instead of zooming.
        val direct = e.isDirect || e.touchCount > 0
        if (direct) {
            onEvent(PanEvent(dxPixels = e.deltaX, dyPixels = e.deltaY, totalWidth = w, totalHeight = h))
        } else {
            // exp maps wheel deltas to a positive factor whose sign follows the delta: deltaY 40
            // gives exp(0.1) ≈ 1.105, and deltaY -40 gives ≈ 0.905.
            zoomAt(
                x = e.x,
                y = e.y,
                factor = exp(e.deltaY * WHEEL_SENSITIVITY),
                yOnly = e.isAltDown,
                zoneAt = zoneAt,
                onEvent = onEvent,
                w = w,
                h = h,
            )
        }
        // Consuming stops parent nodes from scrolling as well.
        e.consume()
    }

    // ── Native pinch ──────────────────────────────────────────────────────────────────────────
    addEventHandler(ZoomEvent.ZOOM) { e ->
        val w = boundsInLocal.width
        val h = boundsInLocal.height
        // Same guard as for scroll, since zoomAt needs a nonzero width and height.
        if (w <= 0 || h <= 0) return@addEventHandler
        zoomAt(
            x = e.x,
            y = e.y,
            factor = e.zoomFactor,
            yOnly = false,
            zoneAt = zoneAt,
            onEvent = onEvent,
            w = w,
            h = h,
        )
        e.consume()
    }
}

private fun zoomAt(
    x: Double,
    y: Double,
    factor: Double,
    yOnly: Boolean,
    zoneAt: (x: Double, y: Double) -> ChartZone,
    onEvent: (InteractionEvent) -> Unit,
    w: Double,
    h: Double,
) {
    // A factor of one would be a no-op event, and a non-positive factor cannot scale a range.
    if (factor <= 0.0 || factor == 1.0) return
    // The Option key forces a Y zoom even when the pointer is over the plot area.
    val useYAxis = yOnly || zoneAt(x, y) == ChartZone.AXIS_Y
    if (useYAxis) {
        onEvent(ZoomYEvent(factor, y, h))
    } else {
        onEvent(ZoomXEvent(factor, x, w))
    }
}
