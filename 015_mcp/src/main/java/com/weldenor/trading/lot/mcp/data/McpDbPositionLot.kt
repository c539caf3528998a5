/*
 * Serializable lot with string-typed amounts and time; entryPrice and trade may be null.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

@Serializable
data class McpDbPositionLot(
    val quantity: String,
    val entryPrice: String?,
    val entryTimestamp: String,
    val trade: String? = null,
)
