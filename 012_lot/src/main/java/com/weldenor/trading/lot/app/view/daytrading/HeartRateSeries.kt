package com.weldenor.trading.lot.app.view.daytrading

internal data class HeartRateSeries(
    val startMillis: Long,
    val endMillis: Long,
    val heartRate: List<HeartRatePoint> = emptyList(),
    val hrv: List<HeartRatePoint> = emptyList(),
    val statistics: HeartRateStatistics = HeartRateStatistics(),
    val hrvScore: List<HeartRatePoint> = emptyList(),
) {
    /**
     * Returns the latest HRV score only when it belongs to the newest packet
     * and that packet is less than ten seconds old.
     */
    fun currentHrvScore(latestPacketAt: Long?, nowMillis: Long): Int? {
        latestPacketAt ?: return null
        val packetAgeMillis = nowMillis - latestPacketAt
        // Accepts ages 0 through 9999 ms; a packet stamped after now gives a negative age and is
        // rejected, e.g. now 20000, packet 10000 is too old.
        if (packetAgeMillis !in 0 until 10_000) return null
        // The score must sit exactly on the newest packet time; the fraction is truncated, so 72.9
        // becomes 72.
        return hrvScore
            .lastOrNull()
            ?.takeIf { it.atMillis == latestPacketAt }
            ?.value
            ?.toInt()
    }
}
