package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * MCP-facing representation of a stored order.
 */
@Serializable
data class McpDbOrder(
    val uuid: String,
    val ident: String,
    val order: String,
    val status: String,
    val filled: String? = null,
    val canceled: String? = null,
    val accountNumber: String? = null,
    val trade: String? = null
)
