package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * Trefferquote über abgeschlossene Trades; winRate und die Durchschnitte sind null, wenn kein
 * Trade bewertet werden konnte.
 */
@Serializable
data class McpPnlStats(
    val tradeCount: Int,
    val winners: Int,
    val losers: Int,
    val unratedCount: Int,
    val winRate: Double? = null,
    val avgWin: String? = null,
    val avgLoss: String? = null,
)
