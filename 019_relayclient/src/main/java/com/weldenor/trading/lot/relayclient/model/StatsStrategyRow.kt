/*
 * Holds one strategy's statistics row in a serializable form; only name is required when decoding.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Optional fields absent from input decode to null, and quality to a default StatsQuality().
 */
@Serializable
data class StatsStrategyRow(
    val name: String,
    val strategyUuid: String? = null,
    val netPnl: Decimal? = null,
    val tradeCount: Int? = null,
    val quality: StatsQuality = StatsQuality()
)
