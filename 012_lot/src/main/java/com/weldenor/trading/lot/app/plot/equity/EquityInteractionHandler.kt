/*
 * Forwards chart interaction events to an EquityCurveViewModel. Each known event type maps to one
 * view-model call, with the event's pixel fields passed as they are. Any other event is ignored.
 * The handler keeps no state of its own.
 */
package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.app.plot.interaction.CursorExitEvent
import com.weldenor.trading.lot.app.plot.interaction.CursorMoveEvent
import com.weldenor.trading.lot.app.plot.interaction.InteractionEvent
import com.weldenor.trading.lot.app.plot.interaction.PanEvent
import com.weldenor.trading.lot.app.plot.interaction.ResetZoomXEvent
import com.weldenor.trading.lot.app.plot.interaction.ResetZoomYEvent
import com.weldenor.trading.lot.app.plot.interaction.ZoomXEvent
import com.weldenor.trading.lot.app.plot.interaction.ZoomYEvent

/**
 * Interaction handler for equity curve charts with domain-specific logic.
 */
class EquityInteractionHandler(
    private val viewModel: EquityCurveViewModel,
) : (InteractionEvent) -> Unit {
    override fun invoke(event: InteractionEvent) {
        // The events' totalWidth and totalHeight become the width and height the zoom methods use
        // for their ratios.
        when (event) {
            is PanEvent ->
                viewModel.pan(
                    event.dxPixels,
                    event.dyPixels,
                    event.totalWidth,
                    event.totalHeight,
                )
            is ZoomXEvent -> viewModel.zoomX(event.factor, event.mouseX, event.totalWidth)
            is ZoomYEvent -> viewModel.zoomY(event.factor, event.mouseY, event.totalHeight)
            is ResetZoomXEvent -> viewModel.resetX()
            is ResetZoomYEvent -> viewModel.resetY()
            is CursorMoveEvent -> viewModel.updateCursor(event.x, event.y)
            is CursorExitEvent -> viewModel.clearCursor()
            else -> Unit
        }
    }
}
