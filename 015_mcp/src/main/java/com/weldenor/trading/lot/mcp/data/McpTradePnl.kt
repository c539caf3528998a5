package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * Realized PnL, commission and settlement in one currency.
 */
@Serializable
data class McpTradePnl(
    val currency: String,
    val realizedPnl: String?,
    val settlement: String?,
    val commission: String?,
    val unrealizedPnl: String?,
    val dailyPnl: String?,
    val netPnl: String?,
    val priceSource: String?,
    val quality: McpPnlQuality,
    val partial: McpPnlPartial?,
    val netRealizedPnl: String?,
    val note: String,
)
