/*
 * Shared value types for the plot: chart metrics, the cursor position in data units and in pixels,
 * and metric identifiers.
 */
package com.weldenor.trading.lot.app.plot

enum class Metric { MAX_PAYOUT, MAX_LOSS, BREAKEVEN1, BREAKEVEN2, POS_LOSS1, POS_LOSS2 }

data class CursorInfo(
    val x: Double,
    val y: Double,
)
/**
 * Pixel position of the cursor. Its fields are mutable, unlike those of CursorInfo.
 */
data class CursorPixels(
    var x: Double,
    var y: Double
)
data class PlotMetrics(
    val maxPayout: Double,
    val maxLoss: Double,
    val breakEven1: Double?,
    val breakEven2: Double?,
    val posLoss1: Double?,
    val posLoss2: Double?,
    val startingPrice: Double,
    val xMin: Double,
    val xMax: Double,
)
