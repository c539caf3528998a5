/*
 * Serializable outcome of one order: its text and state, plus an optional broker id and reject
 * reason.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

@Serializable
data class McpPlacedOrder(
    val text: String,
    val state: String,
    val brokerId: String? = null,
    val rejectReason: String? = null,
)
