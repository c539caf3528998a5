/*
 * Carries one statistics result, the value that StatsBackend.observe emits in its Flow, pairing a
 * payload with metadata about it.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relayclient.model.StatsPayload
import com.weldenor.trading.lot.relayclient.model.StatsQuality
import com.weldenor.trading.lot.relayclient.model.StatsResolvedPeriod
import com.weldenor.trading.lot.relayclient.model.StatsTradeRow

/**
 * Like payload and currency, asOf and dataRevision have no defaults, so every construction must
 * supply them.
 */
data class StatsView(
    val payload: StatsPayload,
    val currency: String,
    val period: StatsResolvedPeriod? = null,
    val quality: StatsQuality = StatsQuality(),
    val asOf: Long,
    val dataRevision: String,
    val trades: List<StatsTradeRow> = emptyList(),
)
