package com.weldenor.trading.lot.app.plot.layout

/**
 * Precomputed geometry for Y axis labels.
 *
 * @property ticks Tick values in data space.
 * @property labels Tick labels as displayed.
 * @property offsetLeft Horizontal offset reserved for the Y axis section.
 * @property unitLabel Optional unit label for the axis.
 */
data class YAxisLayout(
    val ticks: List<Double>,
    val labels: List<String>,
    val offsetLeft: Float,
    val unitLabel: String? = null
)
