/*
 * Serializable details of one trade: its identifiers and state, the executions, orders and open
 * positions it holds, and optional pnl fields.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * The fields that default to null may be left out when decoding, but the three lists have no
 * default and must always be present.
 */
@Serializable
data class McpTradeDetail(
    val uuid: String,
    val name: String,
    val state: String,
    val strategyName: String? = null,
    val description: String? = null,
    val ref: String? = null,
    val executions: List<McpExecution>,
    val orders: List<McpDbOrder>,
    val openPositions: List<McpDbPosition>,
    val pnl: McpTradePnl? = null,
    val pnlNotCalculable: String? = null
)
