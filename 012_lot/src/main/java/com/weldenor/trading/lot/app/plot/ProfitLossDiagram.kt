/*
 * Draws an options profit-and-loss chart on a Skia canvas that the user can pan by dragging with
 * the mouse. updateDiagramData stores the data and asks for a repaint, and nothing is drawn until
 * it has been called. draw samples expected PnL across a price band around the underlying price
 * with generatePoints, smooths the samples with createCatmullRomPath and renders them through a
 * flipped, scaled canvas transform. The pixel pan offsets written by the mouse handlers are read
 * on every draw and shift that transform.
 */
package com.weldenor.trading.lot.app.plot

import kotlin.math.max
import kotlin.math.min
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Path
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.Point

/**
 * A SkiaNode whose draw output depends on the stored data and the current pan offset.
 */
class ProfitLossDiagram : SkiaNode() {

    /**
     * Left uninitialised until updateDiagramData runs, and read only after the isInitialized check
     * in getDiagramData.
     */
    private lateinit var diagramData: PnLDiagramData
    /**
     * Pan offsets are kept in screen pixels and are converted to plot units inside draw.
     */
    private var panOffsetX = 0.0
    private var panOffsetY = 0.0
    private var lastMouseX = 0.0
    private var lastMouseY = 0.0
    /**
     * Set on press and cleared on release, so drag events only pan while the button is held.
     */
    private var isDragging = false
    init {
        setupMouseHandlers()
    }
    private fun setupMouseHandlers() {
        setOnMousePressed { e ->
            lastMouseX = e.x
            lastMouseY = e.y
            isDragging = true
            e.consume()  // Mark event as handled
        }

        setOnMouseDragged { e ->
            if (isDragging) {
                val deltaX = e.x - lastMouseX
                val deltaY = e.y - lastMouseY

                // Offsets add up across drags, so the pan is kept between separate drags.
                panOffsetX += deltaX
                panOffsetY += deltaY

                lastMouseX = e.x
                lastMouseY = e.y

                repaint()
            }
            e.consume()  // Mark event as handled
        }

        setOnMouseReleased { e ->
            isDragging = false
            e.consume()  // Mark event as handled
        }
    }

    /**
     * Returns null instead of touching the lateinit field, which would throw before the first
     * update.
     */
    fun getDiagramData(): PnLDiagramData? = if (::diagramData.isInitialized) diagramData else null

    fun updateDiagramData(newData: PnLDiagramData) {
        diagramData = newData
        repaint()
    }
    /**
     * Centres the message horizontally; adding the text height to the height makes centerY the
     * baseline, which places the glyphs roughly in the vertical middle.
     */
    private fun errorText(canvas: Canvas, text: String, width: Float, height: Float) {
        // Step 1: Create a Paint and set its color
        val paintText = Paint().apply {
            color = 0xFFFFFFFF.toInt() // White color
        }
        // Without this family the match is null and the font falls back to the default typeface.
        val typeface = FontMgr.default
                .matchFamilyStyle("Helvetica Neue", FontStyle.NORMAL)
        val font = Font(typeface, 40f)
        val text = "No options found"
        val textBounds = font.measureText(text, paintText)
        val centerX = (width - textBounds.width) / 2
        val centerY = (height + textBounds.height) / 2
        canvas.drawString(text, centerX, centerY, font, paintText)
    }

    override fun draw(canvas: Canvas, width: Float, height: Float) {
        // Gibt es generell was zu zeichnen?
        getDiagramData() ?: return
        // These early returns happen before canvas.clear, so the canvas keeps whatever it last
        // showed.
        val underlyingPrice = diagramData.underlyingPrice ?: return

        canvas.clear(0xFF000000.toInt())

        // Step 1: Create a Paint and set its color
        val paintCircle = Paint().apply {
            color = 0xFFFFFFFF.toInt() // White color
            mode = PaintMode.FILL
        }

        // The price band is symmetric around the underlying price; for example, a price of 100 and
        // an xScale of 0.2 give a band of 80 to 120.
        val minKurs = underlyingPrice * (1 - diagramData.xScale)
        val maxKurs = underlyingPrice * (1 + diagramData.xScale)

        val latestExpiration = diagramData.latestExpiration
        if (latestExpiration == null) {
            errorText(canvas = canvas, "No options found", width = width, height = height )
            return
        }

        val firstExpiration = diagramData.firstExpiration
        if (firstExpiration == null) {
            errorText(canvas = canvas, "No options found", width = width, height = height )
            return
        }

        // Create PnL points for different scenarios
        val algorithmusPnLviaPoints: Float.() -> Float = { diagramData.getExpectedPnL(diagramData.currentTime, this.toDouble()).toFloat() }
        // The step spreads the band over the width; 40 price units over 400 pixels gives 0.1,
        // about one sample per pixel column.
        val pnlNow: List<Point> = generatePoints(
            minKurs.toFloat(), maxKurs.toFloat(), ((maxKurs - minKurs) / width).toFloat(),
            algorithmusPnLviaPoints)
        val pnlAtExpiry: List<Point> = generatePoints(
            minKurs.toFloat(), maxKurs.toFloat(), ((maxKurs - minKurs) / width).toFloat()
        ) { diagramData.getExpectedPnL(firstExpiration, this.toDouble()).toFloat() }
        // Halfway between now and the first expiration
        val thirdPnLLine: List<Point> = generatePoints(
            minKurs.toFloat(), maxKurs.toFloat(), ((maxKurs - minKurs) / width).toFloat()
        ) {
            // Samples the PnL at the instant halfway between now and the first expiration.
            val midInstant = diagramData.currentTime + (firstExpiration - diagramData.currentTime) / 2
            diagramData.getExpectedPnL(midInstant, this.toDouble()).toFloat()
        }
        val fourthPnLLine: List<Point> = generatePoints(
            minKurs.toFloat(), maxKurs.toFloat(), ((maxKurs - minKurs) / width).toFloat()
        ) { diagramData.getExpectedPnL(firstExpiration, this.toDouble()).toFloat() }

        // Calculate min and max PnL for scaling and fix view
        val minPnL = min(
            pnlNow.minBy { it.y }.y,
            min(pnlAtExpiry.minBy { it.y }.y,
                min(
                    fourthPnLLine.minBy { it.y }.y,
                    thirdPnLLine.minBy { it.y }.y
                )
            )
        )
        // Both extremes include every sampled line, so the vertical range fits all of them.
        val maxPnL = max(
            pnlNow.maxBy { it.y }.y,
            max(pnlAtExpiry.maxBy { it.y }.y,
                max(
                    fourthPnLLine.maxBy { it.y }.y,
                    thirdPnLLine.maxBy { it.y }.y
                )
            )
        )
        // Pads the range by 10% on each side; for example, PnL from -50 to 150 becomes -70 to 170.
        val fixYminPnL = (minPnL - 0.1 * (maxPnL - minPnL)).toFloat()
        val fixYmaxPnL = (maxPnL + 0.1 * (maxPnL - minPnL)).toFloat()
        val fixMinKurs = minKurs.toFloat()
        val fixMaxKurs = maxKurs.toFloat()

        // Transform to account for pan offset
        canvas.save()

        // Transform into plot coordinates
        canvas.translate(0f, height)

        // The negative Y scale flips the axis so that higher PnL is drawn higher, with the bottom
        // edge at height after the earlier translate.
        val scaleX = width / (fixMaxKurs - fixMinKurs)
        val scaleY = -height / (fixYmaxPnL - fixYminPnL)

        canvas.scale(scaleX, scaleY)

        // Calculate pan offset in plot coordinates
        val panOffsetXPlot = panOffsetX.toFloat() / scaleX
        // Dividing pixels by the scale makes a drag of d pixels move the content by exactly d
        // pixels. For Y this works because scaleY is negative.
        val panOffsetYPlot = panOffsetY.toFloat() / scaleY

        // Transform to logical coords and apply pan offset
        canvas.translate(-fixMinKurs + panOffsetXPlot, -fixYminPnL + panOffsetYPlot)

        // Draw curves
        val paintPnL = Paint().apply {
            color = 0xFFFF0000.toInt() // Red
            mode = PaintMode.STROKE
            // The paint is applied under the scaled matrix, so this width and the dash intervals
            // below are in price and PnL units, not pixels.
            strokeWidth = 1f
        }

        canvas.drawPath(
            createCatmullRomPath(pnlNow),
            paintPnL)

        // The dash effect stays on paintPnL, so the expiry curve must set its own effect to
        // override it.
        paintPnL.pathEffect = PathEffect.makeDash(intervals = floatArrayOf(5f, 5f), 0f)
        canvas.drawPath(
            createCatmullRomPath(thirdPnLLine),
            paintPnL)

        paintPnL.color = 0xFF00FF00.toInt() // Green
        paintPnL.pathEffect = PathEffect.makeDash(intervals = floatArrayOf(2f, 2f), 0f)
        canvas.drawPath(
            createCatmullRomPath(pnlAtExpiry),
            paintPnL)

        // XAchse
        val paintAxis = Paint().apply {
            color = 0xFFFFFFFF.toInt() // White
            strokeWidth = 1f
        }
        // The horizontal line at PnL zero separates profit from loss.
        canvas.drawLine(fixMinKurs, 0f, fixMaxKurs, 0f, paintAxis)

        // Jetziger Underlying Preis = minKurs + 0.5 * (maxKurs - minKurs)
        val paintCurrentPrice = Paint().apply {
            color = 0xFFFFFFFF.toInt() // White
            strokeWidth = 1f
            pathEffect = PathEffect.makeDash(intervals = floatArrayOf(2f, 2f), 0f)
        }
        canvas.drawLine(underlyingPrice.toFloat(), fixYminPnL,
            underlyingPrice.toFloat(), fixYmaxPnL, paintCurrentPrice)
        val priceText = "%.2f".format(underlyingPrice)
        val typeface = FontMgr.default
                .matchFamilyStyle("Helvetica Neue", FontStyle.NORMAL)
        val priceFont = Font(typeface, 16f)
        val textBounds = priceFont.measureText(priceText, paintCurrentPrice)
        // The label is anchored at the top of the line, and the plot scaling is undone so the
        // text is drawn upright in pixel units regardless of the zoom.
        canvas.save()
        canvas.translate(underlyingPrice.toFloat(), fixYmaxPnL)
        canvas.scale(1f / scaleX, 1f / scaleY)
        canvas.drawString(priceText, 0f, textBounds.height,  // Position just below the top of the line
            priceFont, paintCurrentPrice)
        canvas.restore()

        // After this restore the coordinates are back in pixels, so the following text ignores
        // both zoom and pan.
        canvas.restore()

        // Step 1: Create a Paint and set its color
        val paintText = Paint().apply {
            color = 0xFFFFFFFF.toInt() // White color
        }

        val font = Font(typeface, 20f)
        // The band limits are printed at fixed pixel rows 100 and 130.
        var yOffsetTmp = 100f
        var textOutput = "minKurs = " + minKurs
        canvas.drawString(textOutput, 10f, yOffsetTmp, font, paintText)
        textOutput = "maxKurs = " + maxKurs
        canvas.drawString(textOutput, 10f, yOffsetTmp + 30, font, paintText)
    }

    private fun generatePoints(
        startX: Float,
        endX: Float,
        step: Float,
        f: Float.() -> Float
    ): List<Point> {
        // A zero step would loop forever. A zero xScale produces one, so this check is a
        // precondition for draw.
        require(step > 0) { "Step must be positive." }
        val pointsList = mutableListOf<Point>()
        //Wenn zu gering bleibt der Rand offen. Weiss nicht, wie ich Rundungsfehler verhindere
        var iStrichChalter : Float = startX
        // The float sum can drift past endX, so the last sample may fall short of the band's right
        // edge.
        while (iStrichChalter <= endX) {
            pointsList.add(Point(iStrichChalter, iStrichChalter.f()))
            iStrichChalter += step
        }
        return pointsList
    }

    private fun getX(minKurs: Double, maxKurs: Double, width: Float, kurs: Double): Double {
        // Linear price-to-pixel map: a band of 80 to 120 over 400 pixels puts 100 at 200.
        return (kurs - minKurs) / (maxKurs - minKurs) * width
    }
    /**
     * Straight-line polyline through the points; first() throws on an empty list.
     */
    private fun createPathFromPoints(points: List<Point>): Path {
        return PathBuilder().apply {
            moveTo(points.first().x, points.first().y)
            points.asSequence().drop(1).forEach { point ->
                lineTo(point.x, point.y)
            }
        }.detach()
    }

    private fun createCatmullRomPath(points: List<Point>): Path {
        return PathBuilder().apply {
            // This return leaves the whole function, so fewer than two points give an empty path.
            if (points.size < 2) return detach()
            moveTo(points[0].x, points[0].y)
            // Each segment needs one neighbour on each side. With two or three points the loop
            // runs zero times and the path holds only the moveTo.
            for (i in 1 until points.size - 2) {
                val p0 = points[i - 1]
                val p1 = points[i]
                val p2 = points[i + 1]
                val p3 = points[i + 2]

                // Catmull-Rom to Bézier conversion: each control point is offset by one sixth of
                // the neighbour difference. With p0.x=0, p1.x=1 and p2.x=2, controlPoint1x is
                // about 1.33.
                val controlPoint1x = p1.x + (p2.x - p0.x) / 6f
                val controlPoint1y = p1.y + (p2.y - p0.y) / 6f
                val controlPoint2x = p2.x - (p3.x - p1.x) / 6f
                val controlPoint2y = p2.y - (p3.y - p1.y) / 6f

                cubicTo(controlPoint1x, controlPoint1y,
                    controlPoint2x, controlPoint2y,
                    p2.x, p2.y)
            }
        }.detach()
    }
}
