/*
 * Carries one position as a kotlinx-serializable record, with size and price held as strings.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * Trailing fields default to null, so input lacking them still decodes.
 */
@Serializable
data class McpPosition(
    val symbol: String,
    val assetType: String,
    val size: String,
    val averagePrice: String,
    val underlying: String? = null,
    val expiration: String? = null,
    val strike: String? = null,
    val right: String? = null
)
