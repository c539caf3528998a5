package com.weldenor.trading.lot.app.plot

import com.weldenor.trading.lot.app.plot.interaction.CursorExitEvent
import com.weldenor.trading.lot.app.plot.interaction.CursorMoveEvent
import com.weldenor.trading.lot.app.plot.interaction.DiagramMouseController
import com.weldenor.trading.lot.app.plot.interaction.InteractionEvent
import com.weldenor.trading.lot.app.plot.interaction.PanEvent
import com.weldenor.trading.lot.app.plot.interaction.ResetZoomXEvent
import com.weldenor.trading.lot.app.plot.interaction.ResetZoomYEvent
import com.weldenor.trading.lot.app.plot.interaction.ResizeEvent
import com.weldenor.trading.lot.app.plot.interaction.ZoomXEvent
import com.weldenor.trading.lot.app.plot.interaction.ZoomYEvent
import com.weldenor.trading.lot.app.plot.renderer.PnLDiagramRenderer

import mu.KotlinLogging

import org.jetbrains.skia.Canvas

/**
 * Canvas-based PnL chart node.
 *
 * Architecture:
 * - PnLDiagramRenderer → Canvas rendering
 * - DiagramMouseController → User interactions (pan, zoom, cursor)
 * - PnLChartNode → Skia integration + state caching
 *
 * @param chartRenderer The renderer that draws the chart
 * @param stateProvider Callback to provide PnLDiagramState for given dimensions
 * @param onEvent Callback for interaction events
 */
class PnLChartNode(
    private val chartRenderer: PnLDiagramRenderer,
    private val stateProvider: (width: Float, height: Float) -> PnLDiagramState,
    private val onEvent: (InteractionEvent) -> Unit = {}
) : SkiaNode() {

    // Null means stale; rebuilt lazily by getOrCreateState rather than eagerly on each event.
    private var cachedState: PnLDiagramState? = null
    private var lastWidth: Float = 0f
    private var lastHeight: Float = 0f

    // The mouse controller reads state through the same cache as draw, so hit testing and painting
    // see one state object for a given size.
    private val mouseController = DiagramMouseController(
        node = this,
        getState = {
            // Return current state for mouse interactions
            getOrCreateState(width.toFloat(), height.toFloat())
        },
        onEvent = { event ->
            // Forward event to callback
            onEvent(event)

            // Invalidate cached state if event affects it
            if (shouldInvalidateState(event)) {
                // Dropping the cache forces the stateProvider call on the next draw or mouse
                // query, so the new pan, zoom or cursor values are read even though the size is
                // unchanged.
                invalidateState()
            }

            // Trigger repaint
            repaint()
        }
    )

    override fun draw(canvas: Canvas, width: Float, height: Float) {
        // Get or create state for current dimensions
        val state = getOrCreateState(width, height)

        // Delegate rendering to renderer
        chartRenderer.render(canvas, state)
    }

    /**
     * Gets cached state or creates new one if dimensions changed.
     * Minimizes allocations during paint events.
     */
    private fun getOrCreateState(width: Float, height: Float): PnLDiagramState {
        // Exact float comparison; any change in size, however small, rebuilds the state. On first
        // use lastWidth and lastHeight are 0, so a zero-sized node still relies on the null check
        // below.
        val needsRecalculation = width != lastWidth || height != lastHeight

        if (needsRecalculation || cachedState == null) {
            cachedState = stateProvider(width, height)
            lastWidth = width
            lastHeight = height
            logger.debug("PnLChartNode: State recreated ({}×{})", width, height)
        }

        // Non-null here because the branch above assigns the cache whenever it was null; a
        // concurrent invalidateState between the two could break this, so access is assumed to
        // stay on one thread.
        return cachedState!!
    }

    /**
     * Determines if event should invalidate cached state.
     * Every interaction event currently does.
     */
    private fun shouldInvalidateState(event: InteractionEvent): Boolean = when (event) {
        is PanEvent,
        is ZoomXEvent,
        is ZoomYEvent,
        is ResetZoomXEvent,
        is ResetZoomYEvent -> true  // These change visible data

        is CursorMoveEvent,
        is CursorExitEvent -> true  // Cursor position changed

        is ResizeEvent -> true  // Dimensions changed
    }

    /**
     * Invalidates cached state, forcing recalculation on next paint.
     */
    fun invalidateState() {
        cachedState = null
    }

    // One logger for all instances; the lambda only gives it the class name.
    companion object {
        private val logger = KotlinLogging.logger {}
    }
}
