/*
 * Serializable heart-rate reading; every field has a default, so missing keys still decode.
 */
package com.weldenor.trading.lot.relayclient

import kotlinx.serialization.Serializable

@Serializable
data class HeartRateSample(
    val bpm: Int? = null,
    val measuredAtMillis: Long? = null,
    val rrIntervalsMillis: List<Double> = emptyList(),
    val sensorContact: Boolean? = null,
)
