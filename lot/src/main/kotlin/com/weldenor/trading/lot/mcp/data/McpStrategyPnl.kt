package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * P&L einer Strategie; uuid, name und ident sind null für Trades ohne Strategie.
 */
@Serializable
data class McpStrategyPnl(
    val uuid: String? = null,
    val name: String? = null,
    val ident: String? = null,
    val tradeCount: Int,
    val figures: McpPnlFigures,
)
