package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * Realized PnL, commission and settlement in one currency.
 */
@Serializable
data class McpTradePnl(
    val currency: String,
    val realizedPnl: String,
    val commission: String,
    val settlement: String,
    val netRealizedPnl: String,
    val note: String,
)
