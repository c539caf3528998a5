/*
 * Holds one trade execution as serializable text fields; uuid, timestamp, symbol, size and
 * multiplier are required, and fields with null defaults may be omitted when decoding.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * Amounts are kept as Strings, so this class enforces no numeric format.
 */
@Serializable
data class McpExecution(
    val uuid: String,
    val timestamp: String,
    val symbol: String,
    val size: String,
    val price: String? = null,
    val currency: String? = null,
    val commission: String? = null,
    val commissionCurrency: String? = null,
    val settlement: String? = null,
    val multiplier: String,
    val account: String? = null,
    val accountNumber: String? = null,
    val trade: String? = null,
    val part: String? = null,
    val step: String? = null
)
