/*
 * Serializable result of placing order text, with a transmitted flag, an optional account number,
 * per-order outcomes and a note.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

@Serializable
data class McpOrderPlacement(
    val orderText: String,
    val transmitted: Boolean,
    val accountNumber: String? = null,
    val orders: List<McpPlacedOrder>,
    val note: String,
)
