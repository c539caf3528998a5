/*
 * Draws a JavaFX Region through Skia. Each repaint renders into an off-screen Skia raster surface,
 * copies its pixels into a JavaFX WritableImage and draws that image on a Canvas that fills the
 * region. Subclasses implement only draw, which works in logical pixels, while repaint applies the
 * window's HiDPI scale. The surface and the image are cached and rebuilt only when the physical
 * size or the scale changes. Repaint runs on every resize and whenever a caller asks for it. An
 * optional overlay shows FPS and the frame time.
 */
package com.weldenor.trading.lot.app.plot

import javafx.scene.image.PixelFormat
import javafx.scene.image.WritableImage
import javafx.scene.layout.Region
import org.jetbrains.skia.Color
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.jetbrains.skia.Typeface

abstract class SkiaNode(
    private val showPerfOverlay: Boolean = true
) : Region() {
    private val canvas = javafx.scene.canvas.Canvas()

    init {
        // The canvas follows the region's size, so clearRect and drawImage always cover the whole
        // region.
        canvas.widthProperty().bind(widthProperty())
        canvas.heightProperty().bind(heightProperty())
        children.add(canvas)
    }

    /**
     * Cache key for the surface: the physical pixel size and the render scale it was made for.
     */
    private var cachedSurface: Surface? = null
    private var cachedImage: WritableImage? = null
    private var cachedWidth: Int = 0
    private var cachedHeight: Int = 0
    private var cachedScale: Double = 1.0

    // FPS и метрики производительности
    private var lastFpsSampleTimeNs: Long = System.nanoTime()
    /**
     * Frames counted since lastFpsSampleTimeNs. It is reset each time the FPS is recomputed.
     */
    private var frameCounter: Int = 0
    private var currentFps: Double = 0.0
    private var lastFrameTimeMs: Double = 0.0

    private val perfTextPaint = Paint().apply { color = Color.makeRGB(255, 255, 255) }
    private val perfTextFont: Font = run {
        val family = "Helvetica Neue"
        // The font falls back to Arial, then to the default family and the default sans-serif, so a
        // missing font still gives a usable typeface.
        val typeface: Typeface? = FontMgr.default.matchFamilyStyle(family, FontStyle.NORMAL)
            ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.NORMAL)
            ?: FontMgr.default.matchFamilyStyle(null, FontStyle.NORMAL)
            ?: FontMgr.default.matchFamilyStyle("sans-serif", FontStyle.NORMAL)
        Font(typeface, 12f)
    }

    /**
     * The canvas passed here is already scaled, so implementations draw in logical units within
     * width by height.
     */
    abstract fun draw(canvas: org.jetbrains.skia.Canvas, width: Float, height: Float)

    override fun resize(width: Double, height: Double) {
        super.resize(width, height)
        repaint()
    }

    fun repaint() {
        // A zero-size region cannot back a raster surface, so nothing is drawn until layout gives
        // it an area.
        if (width <= 0.0 || height <= 0.0) return
        val w = width.toInt()
        val h = height.toInt()

        // HiDPI scaling
        val scale = scene?.window?.renderScaleX?.takeIf { it > 0 } ?: 1.0

        // The physical size is rounded up. For example, 301 logical pixels at a scale of 1.5 give
        // ceil(451.5) = 452.
        val pw = Math.ceil(w * scale).toInt()
        val ph = Math.ceil(h * scale).toInt()

        // Начало измерения времени кадра
        val frameStartNs = System.nanoTime()

        // Пересоздаём Surface если размер/масштаб изменился
        val surface = cachedSurface?.takeIf { pw == cachedWidth && ph == cachedHeight && scale == cachedScale }
            ?: run {
                // The old surface is closed before it is replaced, which frees its native memory.
                cachedSurface?.close()
                // BGRA premultiplied matches the ByteBgraPre format that getOrCreateImage uses, so
                // the bytes are copied without conversion.
                val info = ImageInfo(pw, ph, ColorType.BGRA_8888, ColorAlphaType.PREMUL)
                val s = Surface.makeRaster(info)
                cachedSurface = s
                cachedWidth = pw
                cachedHeight = ph
                cachedScale = scale
                s
            }

        // Рисуем на Skia Canvas
        val skiaCanvas = requireNotNull(surface.canvas)
        // The cached surface is reused, so it must be cleared each frame or the previous frame
        // would show through.
        skiaCanvas.clear(0x00000000) // очищаем прозрачностью
        // save and restore bracket the scale, so the scale does not build up on the reused surface
        // across frames.
        skiaCanvas.save()
        skiaCanvas.scale(scale.toFloat(), scale.toFloat())
        draw(skiaCanvas, w.toFloat(), h.toFloat())
        if (showPerfOverlay) {
            // Используем логические размеры w/h, т.к. оверлей рисуется в масштабированной системе координат
            drawPerfOverlay(skiaCanvas, w.toFloat(), h.toFloat())
        }
        skiaCanvas.restore()

        // Копируем пиксели в JavaFX-изображение
        val image = getOrCreateImage(surface, pw, ph)

        // Рисуем через JavaFX GraphicsContext
        val gc = canvas.graphicsContext2D
        // The image may be transparent, so the canvas is cleared first to keep the old frame from
        // blending under the new one.
        gc.clearRect(0.0, 0.0, canvas.width, canvas.height)
        // Рисуем так, чтобы физическое изображение ph/pw отображалось в логическом w/h
        gc.drawImage(image, 0.0, 0.0, w.toDouble(), h.toDouble())

        // Конец измерения времени и обновление FPS
        val frameEndNs = System.nanoTime()
        // The frame time covers Skia drawing, the pixel copy and the JavaFX draw.
        lastFrameTimeMs = (frameEndNs - frameStartNs).toDouble() / 1_000_000.0

        frameCounter++
        val elapsedNs = frameEndNs - lastFpsSampleTimeNs
        // FPS is recomputed about once a second from the frames counted so far. For example, 90
        // frames in 1.5 s give 60.
        if (elapsedNs >= 1_000_000_000L) {
            currentFps = frameCounter.toDouble() * 1_000_000_000.0 / elapsedNs
            frameCounter = 0
            lastFpsSampleTimeNs = frameEndNs
        }
    }

    private fun getOrCreateImage(surface: Surface, width: Int, height: Int): WritableImage {
        // The image is reused while its size matches the surface. Otherwise a new one replaces the
        // cache.
        val image = cachedImage
            ?.takeIf { it.width.toInt() == width && it.height.toInt() == height }
            ?: WritableImage(width, height).also { cachedImage = it }

        // Читаем пиксели из Skia
        val snapshot = surface.makeImageSnapshot()
        // If the bitmap cannot be made, the snapshot is closed here before the error is rethrown.
        // After that, the finally block closes both.
        val bitmap = try {
            org.jetbrains.skia.Bitmap.makeFromImage(snapshot)
        } catch (e: Throwable) {
            snapshot.close()
            throw e
        }
        val pixelData = try {
            requireNotNull(bitmap.readPixels())
        } finally {
            bitmap.close()
            snapshot.close()
        }

        // Загружаем в JavaFX
        image.pixelWriter.setPixels(
            0, 0, width, height,
            PixelFormat.getByteBgraPreInstance(),
            pixelData,
            0, width * 4
        )

        return image
    }

    private fun drawPerfOverlay(canvas: org.jetbrains.skia.Canvas, width: Float, height: Float) {
        // Because the metrics are updated after drawing, the overlay shows the previous frame's
        // time and the last FPS sample.
        val text = "FPS: %.1f | Frame: %.2f ms".format(currentFps, lastFrameTimeMs)
        val paddingPx = 6f
        // Измеряем размеры текста через measureText
        val bounds = perfTextFont.measureText(text, perfTextPaint)
        val measuredWidth = bounds.width
        val measuredHeight = bounds.height
        val boxWidth = measuredWidth + paddingPx * 2
        val boxHeight = measuredHeight + paddingPx * 2
        val right = width - paddingPx
        val top = paddingPx
        // The box is anchored to the top-right corner, inset by the padding.
        val left = right - boxWidth
        val bottom = top + boxHeight

        // Полупрозрачный фон
        val bgPaint = Paint().apply {
            color = org.jetbrains.skia.Color.makeARGB(160, 0, 0, 0)
            isAntiAlias = true
        }
        canvas.drawRect(Rect(left, top, right, bottom), bgPaint)

        // Отрисовываем текст
        // Базовая линия для drawString — это y в системе координат Skia
        val baselineY = top + paddingPx + measuredHeight
        canvas.drawString(text, left + paddingPx, baselineY, perfTextFont, perfTextPaint)
    }
}
