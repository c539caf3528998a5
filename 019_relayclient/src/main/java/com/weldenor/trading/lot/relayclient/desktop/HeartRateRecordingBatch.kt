/*
 * Batch of heart rate samples tied to one recording, device and subscription, carrying a sequence
 * number and receive time in milliseconds.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relayclient.HeartRateSample
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization needs HeartRateSample to be serializable too, because samples is a field
 * here.
 */
@Serializable
data class HeartRateRecordingBatch(
    val recordingId: String,
    val deviceId: String,
    val subscriptionId: String,
    val sequence: Long,
    val receivedAtMillis: Long,
    val samples: List<HeartRateSample>,
)
