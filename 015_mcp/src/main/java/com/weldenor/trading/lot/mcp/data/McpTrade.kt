/*
 * Serializable record of one trade, with its state and execution and order counts.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * Strategy and description default to null, so they may be missing when decoding.
 */
@Serializable
data class McpTrade(
    val uuid: String,
    val name: String,
    val state: String,
    val strategy: String? = null,
    val description: String? = null,
    val executionCount: Int,
    val orderCount: Int,
)
