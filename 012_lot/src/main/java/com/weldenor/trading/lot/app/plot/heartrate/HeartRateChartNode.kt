package com.weldenor.trading.lot.app.plot.heartrate

import com.weldenor.trading.lot.app.plot.SkiaNode
import com.weldenor.trading.lot.app.view.daytrading.HeartRateSeries
import java.time.ZoneId
import javafx.event.EventHandler
import org.jetbrains.skia.Canvas

/**
 * Software-rendered heart-rate chart — a thin JavaFX wrapper over [HeartRateChartRenderer]:
 * this node holds the displayed data and tracks the hover cursor, while the Skia rendering
 * itself lives in [HeartRateChartRenderer].
 *
 * Labels and the presentation [zone] are injected rather than fixed here.
 */
class HeartRateChartNode(zone: ZoneId) : SkiaNode() {
    private val renderer = HeartRateChartRenderer()

    /** Measurement buffer to display; setting it repaints. */
    internal var series: HeartRateSeries = HeartRateSeries(0L, 60_000L)
        set(value) { field = value; repaint() }

    /** Section captions. */
    var labels: HeartRateChartLabels = HeartRateChartLabels()
        set(value) { field = value; repaint() }

    /** Presentation time zone for absolute hover times. */
    var zone: ZoneId = zone
        set(value) { field = value; repaint() }

    /**
     * Null means the pointer is outside the node and no hover readout is drawn. Otherwise it is
     * the x in local node coordinates.
     */
    private var cursorX: Float? = null

    init {
        id = "heart-rate-chart"
        minHeight = 260.0
        prefHeight = 380.0
        minWidth = 260.0
        // Each move repaints the whole chart so the hover readout follows the pointer.
        onMouseMoved = EventHandler { event ->
            cursorX = event.x.toFloat()
            repaint()
        }
        // Clearing the cursor on exit repaints without the hover readout, so it does not stay
        // frozen at the last position.
        onMouseExited = EventHandler {
            cursorX = null
            repaint()
        }
    }

    /**
     * Rendering is handed to the renderer with the current series, labels, zone and cursor on
     * every repaint.
     */
    override fun draw(canvas: Canvas, width: Float, height: Float) {
        renderer.render(canvas, width, height, series, labels, zone, cursorX)
    }
}
