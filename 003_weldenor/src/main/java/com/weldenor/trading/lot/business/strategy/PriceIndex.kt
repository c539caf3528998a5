package com.weldenor.trading.lot.business.strategy

import kotlin.time.Instant

/**
 * Represents a single data point in the Price Index series.
 *
 * @property timestamp Time of the data point
 * @property value Price Index value for the timestamp, or null if there is none
 */
data class PriceIndex(
    val timestamp: Instant,
    val value: Double?,
)
