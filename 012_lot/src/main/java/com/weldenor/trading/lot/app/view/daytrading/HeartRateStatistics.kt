package com.weldenor.trading.lot.app.view.daytrading

/** Frozen, immutable statistics for one selected window. */
data class HeartRateStatistics(
    val packetCount: Int = 0,
    val heartRateCount: Int = 0,
    val meanBpm: Double? = null,
    val minBpm: Double? = null,
    val maxBpm: Double? = null,
    val rmssdMillis: Double? = null,
    val meanRrMillis: Double? = null,
    val rrCount: Int = 0,
    val excludedRrCount: Int = 0,
    val adjacentRrPairs: Int = 0,
    val hrvScore: Int? = null,
    val signalQuality: HrvSignalQuality = HrvSignalQuality.BAD,
    val sdnnMillis: Double? = null,
    val pnn50: Double? = null,
)
