/*
 * Shows an image scaled to fit the region while keeping its aspect ratio, painted on a canvas
 * child. Setting the image or changing the region's width or height requests layout.
 * layoutChildren then sizes the canvas to the region and calls redraw. redraw resamples the source
 * with bilinear interpolation into a canvas-sized image and draws it centered in the largest box
 * that has the source's ratio.
 */
package unnamed

import javafx.scene.canvas.Canvas
import javafx.scene.image.Image
import javafx.scene.image.WritableImage
import javafx.scene.layout.Region

class ResizableImageView(image: Image?) : Region() {
    private val canvas = Canvas()

    var image: Image? = image
        set(value) {
            field = value
            requestLayout()
        }

    init {
        children.add(canvas)

        widthProperty().addListener { _, _, _ -> requestLayout() }
        heightProperty().addListener { _, _, _ -> requestLayout() }
    }

    override fun layoutChildren() {
        super.layoutChildren()
        canvas.width = width
        canvas.height = height
        redraw()
    }

    override fun computePrefWidth(height: Double): Double {
        return image?.width ?: 0.0
    }

    override fun computePrefHeight(width: Double): Double {
        val img = image ?: return 0.0
        // Height follows the given width at the image's ratio: width 200 for a 400x200 image gives
        // 100. A non-positive width falls back to the natural height.
        return if (width > 0.0) width * img.height / img.width else img.height
    }

    private fun redraw() {
        val img = image ?: return
        val w = canvas.width
        val h = canvas.height
        if (w <= 0.0 || h <= 0.0) return

        val gc = canvas.graphicsContext2D
        gc.clearRect(0.0, 0.0, w, h)

        // Используем ручную билинейную интерполяцию
        val pr = img.pixelReader ?: return
        val out = WritableImage(w.toInt(), h.toInt())
        val pw = out.pixelWriter

        val srcW = img.width
        val srcH = img.height

        for (y in 0 until h.toInt()) {
            // Maps the first and last output rows onto the first and last source rows. With h=3
            // and srcH=5, row 1 gives v=2.0 and row 2 gives v=4.0, where y1 is clamped to 4.
            val v = (y.toDouble() * (srcH - 1)) / (h - 1)
            val y0 = v.toInt()
            val y1 = (y0 + 1).coerceAtMost(srcH.toInt() - 1)
            val fy = v - y0

            for (x in 0 until w.toInt()) {
                val u = (x.toDouble() * (srcW - 1)) / (w - 1)
                val x0 = u.toInt()
                val x1 = (x0 + 1).coerceAtMost(srcW.toInt() - 1)
                val fx = u - x0

                val c00 = pr.getArgb(x0, y0)
                val c10 = pr.getArgb(x1, y0)
                val c01 = pr.getArgb(x0, y1)
                val c11 = pr.getArgb(x1, y1)

                // The four neighbours are blended along x first, then the two results are blended
                // along y.
                val c0 = interpolateArgb(c00, c10, fx)
                val c1 = interpolateArgb(c01, c11, fx)
                val c = interpolateArgb(c0, c1, fy)

                pw.setArgb(x, y, c)
            }
        }

        // Correct aspect ratio
        val imgRatio = srcW / srcH
        val containerRatio = w / h
        val drawW: Double
        val drawH: Double
        // A canvas wider than the image's ratio is filled by height. A 400x200 canvas with a
        // square image draws 200x200 at dx=100, dy=0.
        if (containerRatio > imgRatio) {
            // height bound
            drawH = h
            drawW = h * imgRatio
        } else {
            // width bound
            drawW = w
            drawH = w / imgRatio
        }
        val dx = (w - drawW) / 2.0
        val dy = (h - drawH) / 2.0

        gc.drawImage(out, dx, dy, drawW, drawH)
    }

    /**
     * Blends each 8-bit channel separately as a + (b - a) * t, truncating toward zero, so t=0.5
     * between 0 and 255 gives 127.
     */
    private fun interpolateArgb(a: Int, b: Int, t: Double): Int {
        val aA = (a ushr 24) and 0xFF
        val aR = (a ushr 16) and 0xFF
        val aG = (a ushr 8) and 0xFF
        val aB = a and 0xFF

        val bA = (b ushr 24) and 0xFF
        val bR = (b ushr 16) and 0xFF
        val bG = (b ushr 8) and 0xFF
        val bB = b and 0xFF

        val A = (aA + (bA - aA) * t).toInt().coerceIn(0, 255)
        val R = (aR + (bR - aR) * t).toInt().coerceIn(0, 255)
        val G = (aG + (bG - aG) * t).toInt().coerceIn(0, 255)
        val B = (aB + (bB - aB) * t).toInt().coerceIn(0, 255)

        return (A shl 24) or (R shl 16) or (G shl 8) or B
    }
}
