/*
 * Serializable result echoing the request string, with price, greeks, note and error each null
 * unless set.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

@Serializable
data class McpOptionPriceResult(
    val requested: String,
    val price: McpContractPrice? = null,
    val greeks: McpOptionGreeks? = null,
    val greeksNote: String? = null,
    val error: String? = null,
)
