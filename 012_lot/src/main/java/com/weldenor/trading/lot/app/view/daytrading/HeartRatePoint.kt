/*
 * Holds one timed chart value together with its segment number.
 */
package com.weldenor.trading.lot.app.view.daytrading

internal data class HeartRatePoint(
    val atMillis: Long,
    val value: Double,
    val segment: Int,
)
