/*
 * Serializable contract price with optional greeks and a note, each null unless set.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

@Serializable
data class McpOptionPrice(
    val price: McpContractPrice,
    val greeks: McpOptionGreeks? = null,
    val greeksNote: String? = null,
)
