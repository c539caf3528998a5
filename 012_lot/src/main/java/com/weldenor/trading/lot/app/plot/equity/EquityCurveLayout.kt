package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.app.plot.layout.TimeAxisLayout
import com.weldenor.trading.lot.app.plot.layout.YAxisLayout

/**
 * Equity-curve layout: axis layouts plus the pixel positions of the origin and the plot top.
 */
data class EquityCurveLayout(
    val xAxis: TimeAxisLayout,
    val yAxis: YAxisLayout,
    /** X of the plot origin (pixels). */
    val originX: Float,
    /** Y of the plot origin, the zero baseline (pixels). */
    val originY: Float,
    /** Top of data area (pixels). Defaults to 0. */
    val plotTop: Float = 0f,
)
