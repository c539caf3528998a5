/*
 * Serializable record of one trade; when decoding, only tradeUuid, name, isOpen and occurredAt are
 * required, the rest fall back to defaults.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsTradeRow(
    val tradeUuid: String,
    val name: String,
    val isOpen: Boolean,
    val occurredAt: Long,
    val symbols: List<String> = emptyList(),
    val netPnl: Decimal? = null,
    val quality: StatsQuality = StatsQuality(),
)
