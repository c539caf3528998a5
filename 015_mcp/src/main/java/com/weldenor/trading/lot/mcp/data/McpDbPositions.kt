/*
 * Serializable list of McpDbPosition with one currency field; note defaults to null.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

@Serializable
data class McpDbPositions(
    val positions: List<McpDbPosition>,
    val currency: String,
    val note: String? = null,
)
