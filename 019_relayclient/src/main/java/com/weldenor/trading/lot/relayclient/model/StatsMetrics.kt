package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Metric block for a stats summary or bucket. `netPnl`/`averageWin`/`averageLoss` are
 * decimal strings; every metric field is nullable and absent fields decode as null.
 */

@Serializable
data class StatsMetrics(
    val netPnl: Decimal? = null,
    val tradeCount: Int? = null,
    val winRate: Double? = null,
    val averageWin: Decimal? = null,
    val averageLoss: Decimal? = null,
    val unratedCount: Int? = null,
)
