/*
 * Holds one serializable heart rate publish payload, where missing samples or version decode to an
 * empty list and 1.
 */
package com.weldenor.trading.lot.relayclient

import kotlinx.serialization.Serializable

@Serializable
data class HeartRatePublishArgs(
    val sourceId: String,
    val subscriptionId: String,
    val sequence: Long,
    val sample: HeartRateSample,
    val samples: List<HeartRateSample> = emptyList(),
    val version: Int = 1
)
