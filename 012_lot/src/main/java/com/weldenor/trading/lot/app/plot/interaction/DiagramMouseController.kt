/*
 * Translates primary-button drags, moves, double-clicks and exits on the diagram node into
 * InteractionEvents passed to onEvent, reading the current PnLDiagramState layout on every event
 * to classify the pointer position. A press fixes a drag mode from that position; each later drag
 * reports only the step since the previous drag event, as a pan or as an axis zoom factor. Release
 * clears the drag state. The hover cursor shape follows the same zone classification. Wheel and
 * pinch handling is delegated to installWheelAndPinch with the same zones mapped to ChartZone.
 */
package com.weldenor.trading.lot.app.plot.interaction

import com.weldenor.trading.lot.app.plot.PnLDiagramState
import javafx.event.EventHandler
import javafx.scene.Cursor
import javafx.scene.Node
import javafx.scene.input.MouseButton

/**
 * JavaFX adapter that turns mouse, wheel and pinch input on [node] into [InteractionEvent]s.
 *
 * The cursor position relative to the layout's axes decides whether a drag pans the plot
 * or zooms the X or Y axis; a double-click on an axis resets its zoom.
 */

internal class DiagramMouseController(
    private val node: Node,
    private val getState: () -> PnLDiagramState,
    private val onEvent: (InteractionEvent) -> Unit,
) {
    /**
     * Chosen once at press time and kept for the whole drag, even if the pointer leaves that zone;
     * NONE outside a primary drag.
     */
    private var mode: Mode = Mode.NONE
    /**
     * Last primary drag position, moved forward on every drag event; null means no primary press
     * is in progress.
     */
    private var dragStartX: Double? = null
    private var dragStartY: Double? = null

    /**
     * Widens each axis zone into the plot, e.g. with originX 50 any x below 58 counts as the Y
     * axis.
     */
    private val hitZoneTolerance = 8.0 // Pixels.
    /**
     * Zone behind the current cursor shape, so node.cursor is only reassigned when the zone
     * actually changes.
     */
    private var lastCursorZone: Mode = Mode.NONE

    private enum class Mode {
        NONE,
        PAN,
        ZOOM_X,
        ZOOM_Y,
    }

    init {
        node.onMouseMoved =
            EventHandler { e ->
                val state = getState()
                val layout = state.layout
                val zoomYZone = e.x < layout.originX + hitZoneTolerance
                val zoomXZone = e.y > layout.originY - hitZoneTolerance
                // Same test as detectModeAt: the Y-axis check runs first, so the bottom-left
                // corner where both hold is ZOOM_Y.
                val newZone = when {
                    zoomYZone -> Mode.ZOOM_Y
                    zoomXZone -> Mode.ZOOM_X
                    else -> Mode.PAN
                }

                if (newZone != lastCursorZone) {
                    lastCursorZone = newZone
                    node.cursor = when (newZone) {
                        Mode.ZOOM_Y -> Cursor.V_RESIZE
                        Mode.ZOOM_X -> Cursor.H_RESIZE
                        Mode.PAN -> Cursor.MOVE
                        Mode.NONE -> Cursor.DEFAULT
                    }
                }

                onEvent(CursorMoveEvent(e.x, e.y))
            }

        node.onMousePressed =
            EventHandler { e ->
                if (e.button == MouseButton.PRIMARY) {
                    dragStartX = e.x
                    dragStartY = e.y
                    mode = detectModeAt(e.x, e.y)
                }
            }

        node.onMouseReleased =
            EventHandler { e ->
                if (e.button == MouseButton.PRIMARY) {
                    dragStartX = null
                    dragStartY = null
                    // With start and mode cleared, drags emit no pan or zoom until the next
                    // primary press.
                    mode = Mode.NONE
                }
            }

        node.onMouseDragged =
            EventHandler { e ->
                if (e.button == MouseButton.PRIMARY) {
                    val sx = dragStartX
                    val sy = dragStartY
                    if (sx != null && sy != null) {
                        val dx = e.x - sx
                        val dy = e.y - sy
                        // Advancing the start point makes deltas incremental, e.g. drags reaching
                        // 10 px then 15 px from the press yield dx 10 then 5.
                        dragStartX = e.x
                        dragStartY = e.y

                        when (mode) {
                            Mode.PAN ->
                                onEvent(
                                    PanEvent(
                                        dxPixels = dx,
                                        dyPixels = dy,
                                        totalWidth = node.boundsInLocal.width,
                                        totalHeight = node.boundsInLocal.height,
                                    ),
                                )

                            Mode.ZOOM_X ->
                                onEvent(
                                    ZoomXEvent(
                                        factor = computeZoomFactor(dx),
                                        mouseX = e.x,
                                        totalWidth = node.boundsInLocal.width,
                                    ),
                                )

                            // Screen Y grows downwards, so the delta is negated.
                            Mode.ZOOM_Y ->
                                onEvent(
                                    ZoomYEvent(
                                        factor = computeZoomFactor(-dy),
                                        mouseY = e.y,
                                        totalHeight = node.boundsInLocal.height,
                                    ),
                                )

                            Mode.NONE -> Unit
                        }
                    }
                }
                // Sent for every drag event regardless of button or mode, so hover stays in sync
                // while dragging.
                onEvent(CursorMoveEvent(e.x, e.y))
            }

        node.onMouseClicked =
            EventHandler { e ->
                if (e.button == MouseButton.PRIMARY && e.clickCount == 2) {
                    // A double-click in the plot area classifies as PAN and resets nothing.
                    when (detectModeAt(e.x, e.y)) {
                        Mode.ZOOM_X -> onEvent(ResetZoomXEvent)
                        Mode.ZOOM_Y -> onEvent(ResetZoomYEvent)
                        else -> Unit
                    }
                }
            }

        // Wheel and pinch use the same zone rules; the PAN case maps to ChartZone.PLOT.
        node.installWheelAndPinch(
            zoneAt = { x, y ->
                when (detectModeAt(x, y)) {
                    Mode.ZOOM_Y -> ChartZone.AXIS_Y
                    Mode.ZOOM_X -> ChartZone.AXIS_X
                    else -> ChartZone.PLOT
                }
            },
            onEvent = onEvent,
        )

        node.onMouseExited =
            EventHandler {
                // Resetting to NONE forces the next mouse move to reassign the cursor, whatever
                // zone it lands in.
                lastCursorZone = Mode.NONE
                node.cursor = Cursor.DEFAULT
                onEvent(CursorExitEvent)
            }
    }

    private fun detectModeAt(
        x: Double,
        y: Double,
    ): Mode {
        // State is fetched on each call, so layout changes apply to the very next event.
        val state = getState()
        val layout = state.layout
        val zoomYZone = x < layout.originX + hitZoneTolerance
        val zoomXZone = y > layout.originY - hitZoneTolerance
        return when {
            zoomYZone -> Mode.ZOOM_Y
            zoomXZone -> Mode.ZOOM_X
            else -> Mode.PAN
        }
    }

    /** 0.5 % per pixel of drag, clamped to [0.2, 5.0]. */
    private fun computeZoomFactor(deltaPixels: Double): Double {
        val sensitivity = 0.005
        // E.g. a 100 px drag gives 1.5, −200 px gives 0.0 and is clamped to 0.2, and 1000 px gives
        // 6.0 and is clamped to 5.0; the lower bound keeps the factor positive.
        val factor = 1.0 + deltaPixels * sensitivity
        return factor.coerceIn(0.20, 5.0)
    }
}
