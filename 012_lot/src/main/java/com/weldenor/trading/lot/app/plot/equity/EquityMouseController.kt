/*
 * Turns primary-button mouse gestures on a chart node into pan, per-axis zoom and per-axis
 * zoom-reset events, and passes every event to a single callback. The zone under the pointer is
 * worked out from the layout origin in the snapshot that getState returns at that moment. The
 * press handler picks the mode, the drag handler emits incremental deltas for that mode, and the
 * release handler clears it. Hover tracking updates the cursor shape independently of this, and
 * wheel and pinch input is handed to installWheelAndPinch with the same zone test.
 */
package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.app.plot.interaction.ChartZone
import com.weldenor.trading.lot.app.plot.interaction.CursorExitEvent
import com.weldenor.trading.lot.app.plot.interaction.CursorMoveEvent
import com.weldenor.trading.lot.app.plot.interaction.InteractionEvent
import com.weldenor.trading.lot.app.plot.interaction.PanEvent
import com.weldenor.trading.lot.app.plot.interaction.ResetZoomXEvent
import com.weldenor.trading.lot.app.plot.interaction.ResetZoomYEvent
import com.weldenor.trading.lot.app.plot.interaction.installWheelAndPinch
import com.weldenor.trading.lot.app.plot.interaction.ZoomXEvent
import com.weldenor.trading.lot.app.plot.interaction.ZoomYEvent
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.input.MouseButton

/**
 * Mouse and scroll controller for the equity curve.
 *
 * The action depends on where the primary button is pressed:
 *  - Drag inside the plot          → Pan
 *  - Drag near the X axis          → Zoom X
 *  - Drag near the Y axis          → Zoom Y
 *  - Double-click on an axis       → Reset zoom of that axis
 *
 * Wheel and pinch input is handled by [installWheelAndPinch], using the zone under the cursor.
 *
 * Emits [InteractionEvent] subtypes through [onEvent] for the controller to process.
 *
 * @param node The node to attach listeners to.
 * @param getState Returns the current snapshot for coordinate conversion.
 * @param onEvent Callback invoked for every interaction event.
 */
class EquityMouseController(
    private val node: Node,
    private val getState: () -> EquityCurveSnapshot,
    private val onEvent: (InteractionEvent) -> Unit,
) {
    /**
     * Fixed at press time, so a drag that starts in the plot stays a pan even if the pointer later
     * crosses an axis zone.
     */
    private var mode: Mode = Mode.NONE
    /**
     * Null means no primary drag is in progress, and the drag handler then emits no pan or zoom
     * events.
     */
    private var dragStartX: Double? = null
    private var dragStartY: Double? = null

    /**
     * Width in pixels of the strip just inside each axis line that counts as that axis's zone.
     */
    private val hitZoneTolerance = 8.0

    /**
     * Records the last zone used to choose the cursor shape, so the cursor is only set again when
     * the zone changes.
     */
    private var lastCursorZone: Mode = Mode.NONE

    init {
        node.setOnMouseMoved { e ->
            val state = getState()
            val originX = state.layout.originX
            val originY = state.layout.originY

            val px = e.x
            val py = e.y
            // Repeats the zone test in detectModeAt, so hover feedback matches what a press at the
            // same point would do.
            val isNearYAxis = px < originX + hitZoneTolerance
            val isNearXAxis = py > originY - hitZoneTolerance

            val newZone = when {
                isNearYAxis -> Mode.ZOOM_Y
                isNearXAxis -> Mode.ZOOM_X
                else -> Mode.PAN
            }

            // Exit resets this to NONE, so the first move after re-entering always sets the cursor
            // again.
            if (newZone != lastCursorZone) {
                lastCursorZone = newZone
                node.cursor = when (newZone) {
                    Mode.ZOOM_Y -> Cursor.V_RESIZE
                    Mode.ZOOM_X -> Cursor.H_RESIZE
                    Mode.PAN -> Cursor.MOVE
                    else -> Cursor.DEFAULT
                }
            }

            // Emitted on every move, including moves that stay in the same zone.
            onEvent(CursorMoveEvent(px, py))
        }

        node.setOnMousePressed { e ->
            if (e.button != MouseButton.PRIMARY) return@setOnMousePressed
            dragStartX = e.x
            dragStartY = e.y
            // A non-primary press leaves mode and the drag start unchanged.
            mode = detectModeAt(e.x, e.y)
        }

        node.setOnMouseReleased { e ->
            if (e.button != MouseButton.PRIMARY) return@setOnMouseReleased
            mode = Mode.NONE
            dragStartX = null
            dragStartY = null
        }

        node.setOnMouseDragged { e ->
            if (e.button == MouseButton.PRIMARY) {
                val startX = dragStartX
                val startY = dragStartY
                if (startX != null && startY != null) {
                    val deltaX = e.x - startX
                    val deltaY = e.y - startY
                    // Resetting the start on each event makes every delta relative to the previous
                    // event rather than to the press point.
                    dragStartX = e.x
                    dragStartY = e.y

                    when (mode) {
                        Mode.PAN -> onEvent(
                            PanEvent(
                                dxPixels = deltaX,
                                dyPixels = deltaY,
                                totalWidth = node.boundsInLocal.width,
                                totalHeight = node.boundsInLocal.height,
                            )
                        )

                        Mode.ZOOM_X -> onEvent(
                            ZoomXEvent(
                                factor = computeZoomFactor(deltaX),
                                mouseX = e.x,
                                totalWidth = node.boundsInLocal.width,
                            )
                        )

                        // Y is negated because screen y grows downward, so dragging up gives a
                        // factor above 1.
                        Mode.ZOOM_Y -> onEvent(
                            ZoomYEvent(
                                factor = computeZoomFactor(-deltaY),
                                mouseY = e.y,
                                totalHeight = node.boundsInLocal.height,
                            )
                        )

                        else -> Unit
                    }
                }
            }

            // Sent for every drag event whatever the button or mode, which keeps the crosshair
            // following the pointer while dragging.
            onEvent(CursorMoveEvent(e.x, e.y))
        }

        node.setOnMouseClicked { e ->
            if (e.button != MouseButton.PRIMARY || e.clickCount != 2) return@setOnMouseClicked
            // A double-click inside the plot area maps to PAN and is ignored.
            when (detectModeAt(e.x, e.y)) {
                Mode.ZOOM_X -> onEvent(ResetZoomXEvent)
                Mode.ZOOM_Y -> onEvent(ResetZoomYEvent)
                else -> Unit
            }
        }

        node.installWheelAndPinch(
            zoneAt = { px, py ->
                when (detectModeAt(px, py)) {
                    Mode.ZOOM_Y -> ChartZone.AXIS_Y
                    Mode.ZOOM_X -> ChartZone.AXIS_X
                    else -> ChartZone.PLOT
                }
            },
            onEvent = onEvent,
        )

        // Clears the hover state so that the cursor and crosshair do not stay stale after the
        // pointer leaves.
        node.setOnMouseExited {
            lastCursorZone = Mode.NONE
            node.cursor = Cursor.DEFAULT
            onEvent(CursorExitEvent)
        }
    }

    /**
     * Example with originX 60 and originY 400: x below 68 gives ZOOM_Y and y above 392 gives
     * ZOOM_X. At the corner point (50, 395) both tests pass, and the Y axis wins because it is
     * checked first.
     */
    private fun detectModeAt(x: Double, y: Double): Mode {
        val state = getState()
        val originX = state.layout.originX
        val originY = state.layout.originY

        val isNearYAxis = x < originX + hitZoneTolerance
        val isNearXAxis = y > originY - hitZoneTolerance

        return when {
            isNearYAxis -> Mode.ZOOM_Y
            isNearXAxis -> Mode.ZOOM_X
            else        -> Mode.PAN
        }
    }

    /**
     * Maps a pixel delta linearly to a multiplicative factor. A 40 px drag gives 1.2, −40 px gives
     * 0.8, 1000 px gives 6.0 clamped to 5.0, and −200 px gives 0.0 clamped to 0.2, so the factor
     * never reaches zero or goes negative.
     */
    private fun computeZoomFactor(deltaPixels: Double): Double {
        val sensitivity = 0.005
        val factor = 1.0 + deltaPixels * sensitivity
        return factor.coerceIn(0.2, 5.0)
    }

    private enum class Mode { NONE, PAN, ZOOM_X, ZOOM_Y }
}
