/*
 * Serializable price lookup result: the requested text plus an optional price and an optional
 * error.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

@Serializable
data class McpContractPriceResult(
    val requested: String,
    val price: McpContractPrice? = null,
    val error: String? = null,
)
