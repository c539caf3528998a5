package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * P&L-Werte in der Systemwährung als Text; null heißt nicht bestimmbar (nie 0), partial nennt dann
 * die Teilsummen.
 */
@Serializable
data class McpPnlFigures(
    val realizedPnl: String? = null,
    val settlement: String? = null,
    val commission: String? = null,
    val unrealizedPnl: String? = null,
    val dailyPnl: String? = null,
    val netPnl: String? = null,
    val partial: McpPnlPartial? = null,
)
