/*
 * Keeps the equity chart's view state in one MutableStateFlow and turns user actions into new
 * copies of that state. Every method goes through state.update, which retries its lambda until the
 * write succeeds, so each change applies to the latest state. Data and window changes set both
 * manual ranges back to null. Pan and zoom read the ranges returned by visibleTimeRange and
 * visiblePnlRange and store explicit ones, and handleEvent sends each interaction event to the
 * matching method.
 */
package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.app.plot.ChartTheme
import com.weldenor.trading.lot.app.plot.CursorPixels
import com.weldenor.trading.lot.app.plot.interaction.CursorExitEvent
import com.weldenor.trading.lot.app.plot.interaction.CursorMoveEvent
import com.weldenor.trading.lot.app.plot.interaction.InteractionEvent
import com.weldenor.trading.lot.app.plot.interaction.PanEvent
import com.weldenor.trading.lot.app.plot.interaction.ResetZoomXEvent
import com.weldenor.trading.lot.app.plot.interaction.ResetZoomYEvent
import com.weldenor.trading.lot.app.plot.interaction.ResizeEvent
import com.weldenor.trading.lot.app.plot.interaction.ZoomXEvent
import com.weldenor.trading.lot.app.plot.interaction.ZoomYEvent
import com.weldenor.trading.lot.business.pnl.service.equity.EquityCurveData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Controller for the equity curve chart.
 * Manages state transitions for pan, zoom, cursor, and data updates.
 */
class EquityCurveController(
    initialState: EquityCurveState = EquityCurveState()
) {
    /**
     * The update lambdas below may run more than once under contention, so they only compute a
     * copy and have no side effects.
     */
    val state = MutableStateFlow(initialState)

    /**
     * Update equity curve data.
     * Resets time range and PnL range to auto-fit new data.
     */
    fun updateData(newData: EquityCurveData) {
        // Both ranges are cleared so that a zoom or pan from the previous data is not carried
        // over.
        state.update { current ->
            current.copy(
                data = newData,
                timeRange = null,
                pnlRange = null
            )
        }
    }

    /**
     * Update chart theme.
     */
    fun updateTheme(theme: ChartTheme) {
        state.update { current ->
            current.copy(theme = theme)
        }
    }

    /**
     * Set value masking state.
     */
    fun setMaskValues(masked: Boolean) {
        state.update { current ->
            current.copy(maskValues = masked)
        }
    }

    /**
     * Set time window preset.
     */
    fun setWindow(window: EquityCurveWindow) {
        // Like updateData, changing the window drops any manual pan or zoom on both axes.
        state.update { current ->
            current.copy(
                window = window,
                timeRange = null,
                pnlRange = null
            )
        }
    }

    /**
     * Pan the timeRange and pnlRange based on drag.
     */
    fun pan(dxPixels: Double, dyPixels: Double, totalWidth: Double, totalHeight: Double) {
        state.update { current ->
            val currentTimeRange = current.visibleTimeRange()
            val currentPnlRange = current.visiblePnlRange()
            val timeSpan = currentTimeRange.last - currentTimeRange.first
            val pnlSpan = currentPnlRange.endInclusive - currentPnlRange.start

            // The shift is negated so that dragging right moves the window earlier and the curve
            // follows the pointer. With a span of 10000, a width of 1000 and dx 100, dTime is
            // -1000; toLong truncates toward zero.
            val dTime = -(dxPixels / totalWidth * timeSpan).toLong()
            val newTimeStart = currentTimeRange.first + dTime
            val newTimeEnd = currentTimeRange.last + dTime

            // This is not negated: a positive dy (dragging down) raises both bounds, so the curve
            // moves down with the pointer. With a span of 200, a height of 400 and dy 40, both
            // bounds rise by 20.
            val dPnl = (dyPixels / totalHeight * pnlSpan)
            val newPnlStart = currentPnlRange.start + dPnl
            val newPnlEnd = currentPnlRange.endInclusive + dPnl

            current.copy(
                timeRange = newTimeStart..newTimeEnd,
                pnlRange = newPnlStart..newPnlEnd
            )
        }
    }

    /**
     * Zoom the timeRange centered on mouseX.
     */
    fun zoomX(factor: Double, mouseX: Double, width: Double) {
        state.update { current ->
            val currentTimeRange = current.visibleTimeRange()
            val timeSpan = currentTimeRange.last - currentTimeRange.first

            // ratio is the pointer's fraction of the width, and centerTime is the time under the
            // pointer.
            val ratio = mouseX / width
            val centerTime = currentTimeRange.first + (timeSpan * ratio).toLong()

            // A factor above 1 zooms in, and the span never drops below 3600. With a span of
            // 10000, factor 2 and ratio 0.25, centerTime is start+2500 and newSpan is 5000.
            // newStart is centerTime-1250, so the pointer's time stays at 25% of the new range.
            val newSpan = (timeSpan / factor).toLong().coerceAtLeast(3600)
            val newStart = centerTime - (newSpan * ratio).toLong()
            val newEnd = newStart + newSpan

            current.copy(timeRange = newStart..newEnd)
        }
    }

    /**
     * Zoom the pnlRange centered on mouseY.
     */
    fun zoomY(factor: Double, mouseY: Double, height: Double) {
        state.update { current ->
            val currentPnlRange = current.visiblePnlRange()
            val pnlSpan = currentPnlRange.endInclusive - currentPnlRange.start

            // Pixel y grows downward, so the ratio is flipped so that the top of the canvas maps
            // to the highest PnL.
            val ratio = 1.0 - (mouseY / height)
            val centerPnl = currentPnlRange.start + (pnlSpan * ratio)

            // For a range of 0..100, mouseY 25, height 100 and factor 2: ratio is 0.75, the center
            // is 75 and newSpan is 50. The new range is 37.5..87.5, which keeps 75 under the
            // pointer. The span never drops below 1.0.
            val newSpan = (pnlSpan / factor).coerceAtLeast(1.0)
            val newStart = centerPnl - (newSpan * ratio)
            val newEnd = newStart + newSpan

            current.copy(pnlRange = newStart..newEnd)
        }
    }

    /**
     * Reset X-axis (time) zoom to default.
     */
    fun resetX() {
        // Only the time range is cleared; a manual PnL range stays.
        state.update { current ->
            current.copy(timeRange = null)
        }
    }

    /**
     * Reset Y-axis (PnL) zoom to default.
     */
    fun resetY() {
        // Only the PnL range is cleared; a manual time range stays.
        state.update { current ->
            current.copy(pnlRange = null)
        }
    }

    /**
     * Reset both axes to default auto-fit range.
     */
    fun resetAll() {
        state.update { current ->
            current.copy(
                timeRange = null,
                pnlRange = null
            )
        }
    }

    /**
     * Update cursor position.
     */
    fun updateCursor(x: Double, y: Double) {
        state.update { current ->
            current.copy(cursorPixels = CursorPixels(x, y))
        }
    }

    /**
     * Clear cursor (mouse exited canvas).
     */
    fun clearCursor() {
        state.update { current ->
            current.copy(cursorPixels = null)
        }
    }

    /**
     * Resize canvas.
     */
    fun resize(width: Float, height: Float) {
        // Resizing changes only the stored size and leaves both ranges as they are.
        state.update { current ->
            current.copy(width = width, height = height)
        }
    }

    /**
     * Handle all interaction events in one place.
     */
    fun handleEvent(event: InteractionEvent) {
        // The zoom events pass their totalWidth or totalHeight as the size, so the pointer ratio
        // is measured across the whole canvas.
        when (event) {
            is PanEvent -> pan(event.dxPixels, event.dyPixels, event.totalWidth, event.totalHeight)
            is ZoomXEvent -> zoomX(event.factor, event.mouseX, event.totalWidth)
            is ZoomYEvent -> zoomY(event.factor, event.mouseY, event.totalHeight)
            is ResetZoomXEvent -> resetX()
            is ResetZoomYEvent -> resetY()
            is CursorMoveEvent -> updateCursor(event.x, event.y)
            is CursorExitEvent -> clearCursor()
            is ResizeEvent -> resize(event.width, event.height)
        }
    }
}
