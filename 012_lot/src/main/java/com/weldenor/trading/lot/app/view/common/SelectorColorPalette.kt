/*
 * Fixed eight-color palette handed out by index and wrapping around, so index 8 gets the first
 * color again.
 */
package com.weldenor.trading.lot.app.view.common

import javafx.scene.paint.Color

/**
 * Farbpalette für Selektoren.
 */
object SelectorColorPalette {
    private val colors = listOf(
        Color.web("#4E79A7"),
        Color.web("#F28E2B"),
        Color.web("#E15759"),
        Color.web("#76B7B2"),
        Color.web("#59A14F"),
        Color.web("#EDC948"),
        Color.web("#B07AA1"),
        Color.web("#9C755F"),
    )

    /**
     * Index must be non-negative, since a negative remainder is out of range.
     */
    fun getColor(index: Int): Color = colors[index % colors.size]

    fun getColorHex(index: Int): String {
        val c = getColor(index)
        // Each channel from 0.0 to 1.0 is scaled and truncated, e.g. 1.0 becomes FF.
        return "#%02X%02X%02X".format(
            (c.red * 255).toInt(),
            (c.green * 255).toInt(),
            (c.blue * 255).toInt(),
        )
    }
}
