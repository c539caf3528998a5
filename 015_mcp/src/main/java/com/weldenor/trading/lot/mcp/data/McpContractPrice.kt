/*
 * Holds one symbol's price as text: an optional last price, plus bid/ask prices, sizes and mid,
 * each group with its own source and timestamp.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only symbol, source and note must be present; any other field left out becomes
 * null.
 */
@Serializable
data class McpContractPrice(
    val symbol: String,
    val price: String? = null,
    val source: String,
    val note: String,
    val timestamp: String? = null,
    val bid: String? = null,
    val bidSize: String? = null,
    val ask: String? = null,
    val askSize: String? = null,
    val mid: String? = null,
    val bidAskSource: String? = null,
    val bidAskTimestamp: String? = null,
)
