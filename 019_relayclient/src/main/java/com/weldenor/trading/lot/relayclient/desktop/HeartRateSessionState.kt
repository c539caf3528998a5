/*
 * Immutable snapshot of a heart-rate session; its defaults describe an idle session with no
 * device, reading or recording.
 */
package com.weldenor.trading.lot.relayclient.desktop

data class HeartRateSessionState(
    val devices: List<HeartRateDevice> = emptyList(),
    val running: Boolean = false,
    val deviceId: String? = null,
    val bpm: Int? = null,
    val status: String = "idle",
    val recordingId: String? = null,
    val recordedPackets: Long = 0,
)
