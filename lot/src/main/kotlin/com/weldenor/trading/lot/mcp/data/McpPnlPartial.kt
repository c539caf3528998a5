package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * Teilsummen der P&L-Werte, deren voller Betrag in der Systemwährung nicht bestimmbar ist (nur die
 * umrechenbaren Lots); ein Wert ist null, wenn sein voller Betrag vorliegt.
 */
@Serializable
data class McpPnlPartial(
    val realizedPnl: String? = null,
    val settlement: String? = null,
    val commission: String? = null,
    val unrealizedPnl: String? = null,
    val dailyPnl: String? = null,
    val netPnl: String? = null,
)
