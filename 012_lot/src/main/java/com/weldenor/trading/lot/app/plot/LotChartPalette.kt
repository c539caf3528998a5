/*
 * Holds the chart's colors as packed ARGB Ints and derives alpha variants from them.
 */
package com.weldenor.trading.lot.app.plot

object LotChartPalette {
    /**
     * A hex literal above Int.MAX_VALUE is a Long in Kotlin, so toInt() keeps the same 32 bits as
     * a negative Int.
     */
    const val GROUND = 0xFF00120C.toInt()

    const val GRID = 0xFF153024.toInt()
    const val GRID_X = 0xFF122A20.toInt()
    const val ZERO = 0xFF2A5442.toInt()
    const val OUTLINE = 0xFF1C3B2C.toInt()
    const val AXIS_TEXT = 0xFF6E8A80.toInt()
    const val DIM = 0xFF6E8A80.toInt()
    const val TEXT = 0xFFD6E4DF.toInt()
    const val TEXT_45 = 0x73D6E4DF
    const val TEXT_35 = 0x59D6E4DF
    const val TAG_BG = 0xF200120C.toInt()

    const val POSITIVE = 0xFF00AB6E.toInt()
    const val POSITIVE_FILL = 0x2900AB6E
    const val ACCENT = 0xFF00FDA3.toInt()
    const val NEGATIVE = 0xFFE81A50.toInt()

    const val MUTED_30 = 0x4DA1C2B7
    const val MUTED_06 = 0x0FA1C2B7
    const val MUTED_50 = 0x80A1C2B7.toInt()

    fun withOpacity(argb: Int, opacity: Float): Int {
        // Opacity is clamped to 0..1 and rounded, so 0.5f gives 0.5*255+0.5 = 128, which replaces
        // the top byte while the RGB bits stay.
        val alpha = (opacity.coerceIn(0f, 1f) * 0xFF + 0.5f).toInt()
        return (alpha shl 24) or (argb and 0x00FFFFFF)
    }
}
