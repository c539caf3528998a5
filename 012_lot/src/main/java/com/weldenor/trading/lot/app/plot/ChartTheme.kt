/*
 * Collects the Skia paints, fonts and spacing values a chart renderer draws with, each defaulting
 * to a LotChartPalette color so a caller overrides only what differs. Every default parameter
 * builds its own Paint, so two themes made with defaults share no paint objects. The companion
 * loads the sans and mono typefaces from classpath font resources lazily, on first access, and
 * throws if a resource is absent or unreadable. Because the default axisLabelFont reads
 * plexMonoTypeface, building a theme with that default triggers the mono load.
 */
package com.weldenor.trading.lot.app.plot

import javafx.scene.text.Font
import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Typeface

/**
 * Theme configuration for the chart.
 *
 * Design principles:
 * - Colors are semantic (grid, axis, text, etc.)
 * - Fonts encapsulated for easy future changes
 */
class ChartTheme(
    // === Background ===
    val backgroundColor: Int = LotChartPalette.GROUND,
    // === Grid ===
    val gridPaint: Paint = Paint().apply {
        /**
         * Grid lines are 1-wide strokes, and gridXPaint differs from gridPaint only in color.
         */
        color = LotChartPalette.GRID
        mode = PaintMode.STROKE
        strokeWidth = 1f
    },
    val gridXPaint: Paint = Paint().apply {
        color = LotChartPalette.GRID_X
        mode = PaintMode.STROKE
        strokeWidth = 1f
    },
    // === Labels ===
    val axisPaint: Paint = Paint().apply {
        // The axis line uses the same GRID color as gridPaint.
        color = LotChartPalette.GRID
        mode = PaintMode.STROKE
        strokeWidth = 1f
    },
    val axisLabelFont: org.jetbrains.skia.Font = org.jetbrains.skia.Font(plexMonoTypeface, 10f),
    val axisLabelPaint: Paint = Paint().apply {
        // No mode is set, so label text is drawn in Skia's default fill mode.
        color = LotChartPalette.AXIS_TEXT
        isAntiAlias = true
    },
    val axisLabelPadding: Float = 6f,
    val tickLength: Float = 0f,
    val minLabelSpacingFactor: Float = 2.0f,
    val plotInsetTop: Float = 12f,
    // === Indicator Lines ===
    val spotLinePaint: Paint = Paint().apply {
        color = LotChartPalette.TEXT_45
        mode = PaintMode.STROKE
        strokeWidth = 1f
    },
    val zeroLinePaint: Paint = Paint().apply {
        // The zero line is stroked at 1.4, wider than the width of 1 used by the other lines.
        color = LotChartPalette.ZERO
        mode = PaintMode.STROKE
        strokeWidth = 1.4f
    },
    // === Crosshair ===
    val crosshairPaint: Paint = Paint().apply {
        color = LotChartPalette.TEXT_35
        mode = PaintMode.STROKE
        strokeWidth = 1f
    },
    // === Crosshair Labels ===
    val crosshairLabelBackgroundPaint: Paint = Paint().apply {
        color = LotChartPalette.TAG_BG
        mode = PaintMode.FILL
    },
    val crosshairLabelBorderPaint: Paint = Paint().apply {
        color = LotChartPalette.OUTLINE
        mode = PaintMode.STROKE
        strokeWidth = 1f
    },
    val crosshairLabelTextPaint: Paint = Paint().apply {
        color = LotChartPalette.TEXT
        isAntiAlias = true
    },
    val crosshairLabelPadding: Float = 5f
) {
    companion object {
        const val AXIS_FONT_SIZE = 10f
        /**
         * JavaFX is queried for this size only on first read.
         */
        val DEFAULT_FONT_SIZE: Float
            by lazy { Font.getDefault().size.toFloat() }

        val plexSansTypeface: Typeface by lazy {
            ChartTheme::class.java
                .getResourceAsStream(
                    "/com/weldenor/trading/lot/app/asset/fonts/IBMPlexSans-Regular.ttf"
                )
                ?.use { stream ->
                    val bytes = stream.readBytes()
                    val data = Data.makeFromBytes(bytes)
                    // makeFromData returns null when the bytes are not a loadable font, and error
                    // then throws IllegalStateException; since the lazy initializer failed, it
                    // runs again on the next access.
                    FontMgr.default.makeFromData(data)
                        ?: error("IBMPlexSans-Regular.ttf konnte nicht als Typeface geladen werden")
                }
                ?: error("Font-Resource nicht gefunden: IBMPlexSans-Regular.ttf")
        }

        val plexMonoTypeface: Typeface by lazy {
            ChartTheme::class.java.getResourceAsStream("/com/weldenor/trading/lot/app/asset/fonts/IBMPlexMono-Regular.ttf")?.use { stream ->
                val bytes = stream.readBytes()
                val data = Data.makeFromBytes(bytes)
                FontMgr.default.makeFromData(data)
                    ?: error("IBMPlexMono-Regular.ttf konnte nicht als Typeface geladen werden")
            } ?: error("Font-Resource nicht gefunden: IBMPlexMono-Regular.ttf")
        }
    }

}
