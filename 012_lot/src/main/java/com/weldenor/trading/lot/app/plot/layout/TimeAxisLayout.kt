/*
 * Holds time tick values, their labels and the bottom margin.
 */
package com.weldenor.trading.lot.app.plot.layout

data class TimeAxisLayout(
    val ticks: List<Long>,
    val labels: List<String>,
    val offsetBottom: Float,
)
