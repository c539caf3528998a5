/*
 * Holds one serializable position record, keeping quantity, prices and profit figures as strings
 * and nesting its lots as a list.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be absent when decoding, while symbol, assetType, quantity,
 * multiplier and lots must always be supplied.
 */
@Serializable
data class McpDbPosition(
    val account: String? = null,
    val accountNumber: String? = null,
    val symbol: String,
    val assetType: String,
    val quantity: String,
    val averageEntryPrice: String? = null,
    val multiplier: String,
    val currency: String? = null,
    val marketPrice: String? = null,
    val priceSource: String? = null,
    val priceTimestamp: String? = null,
    val unrealizedPnl: String? = null,
    val unrealizedPnlSystem: String? = null,
    val lots: List<McpDbPositionLot>,
    val underlying: String? = null,
    val expiration: String? = null,
    val strike: String? = null,
    val right: String? = null
)
