/*
 * Holds the computed axis layouts and the pixel position of the chart origin.
 */
package com.weldenor.trading.lot.app.plot.layout

internal data class DiagramLayout(
    val xAxis: XAxisLayout,
    val yAxis: YAxisLayout,
    val originX: Float,
    val originY: Float,
)
