/*
 * Holds numeric x tick values, their labels and the bottom margin.
 */
package com.weldenor.trading.lot.app.plot.layout

internal data class XAxisLayout(
    val ticks: List<Double>,
    val labels: List<String>,
    val offsetBottom: Float,
)
