package com.weldenor.trading.lot.app.plot.renderer

import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathEffect

/**
 * Styling information for rendering a curve.
 *
 * @property color ARGB colour value.
 * @property strokeWidth Stroke width in pixels.
 * @property dashPattern Optional dash pattern expressed as [on, off] values in pixels.
 * @property opacity Alpha multiplier in the range [0, 1].
 */
class CurveStyle(
    val color: Int,
    val strokeWidth: Float,
    val dashPattern: FloatArray? = null,
    val opacity: Float = 1f,
) {
    fun createPaint(): Paint =
        Paint().apply {
            color = applyOpacity(this@CurveStyle.color, opacity)
            mode = PaintMode.STROKE
            strokeWidth = this@CurveStyle.strokeWidth
            isAntiAlias = true
            dashPattern?.let { pattern ->
                pathEffect = PathEffect.makeDash(pattern, 0f)
            }
        }

    /**
     * Scales the existing alpha byte rather than replacing it; e.g. alpha 255 with opacity 0.5
     * gives 128. RGB bits are kept.
     */
    private fun applyOpacity(
        argb: Int,
        opacity: Float,
    ): Int {
        val alpha = (argb ushr 24) and 0xFF
        val multiplier = opacity.coerceIn(0f, 1f)
        // Adding 0.5 before truncation rounds to the nearest integer.
        val newAlpha = (alpha * multiplier + 0.5f).toInt().coerceIn(0, 255)
        return (newAlpha shl 24) or (argb and 0x00FFFFFF)
    }
}
