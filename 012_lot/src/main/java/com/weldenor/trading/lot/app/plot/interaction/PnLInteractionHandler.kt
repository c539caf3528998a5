/*
 * Turns chart interaction events into view-model calls. An instance is itself the
 * (InteractionEvent) -> Unit callback, so it can be handed directly to whatever emits events. Each
 * handled event maps to exactly one PnLViewModel method, and ResizeEvent produces no call.
 */
package com.weldenor.trading.lot.app.plot.interaction

import com.weldenor.trading.lot.app.plot.PnLViewModel

/**
 * Routes interaction events to the [PnLViewModel], passing the pixel values and container
 * dimensions along unchanged.
 */
class PnLInteractionHandler(private val viewModel: PnLViewModel) : (InteractionEvent) -> Unit {

    override fun invoke(event: InteractionEvent) {
        when (event) {
            is PanEvent             -> viewModel.pan(
                dxPixels = event.dxPixels,
                dyPixels = event.dyPixels,
                totalWidth = event.totalWidth,
                totalHeight = event.totalHeight,
            )
            is ZoomXEvent           -> viewModel.zoomX(
                factor = event.factor,
                mouseX = event.mouseX,
                width = event.totalWidth,
            )
            is ZoomYEvent           -> viewModel.zoomY(
                factor = event.factor,
                mouseY = event.mouseY,
                height = event.totalHeight,
            )
            // The reset events are singleton objects, so these branches match by equality instead
            // of an `is` type check.
            ResetZoomXEvent         -> viewModel.resetX()
            ResetZoomYEvent         -> viewModel.resetY()
            is CursorMoveEvent      -> viewModel.updateCursor(event.x, event.y)
            CursorExitEvent         -> viewModel.clearCursor()
            is ResizeEvent          -> Unit // ignored here
        }
    }
}
