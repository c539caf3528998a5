package com.weldenor.trading.lot.app.plot.interaction

/**
 * Logical area of the chart a scroll/pinch lands on.
 */
internal enum class ChartZone { PLOT, AXIS_X, AXIS_Y }
