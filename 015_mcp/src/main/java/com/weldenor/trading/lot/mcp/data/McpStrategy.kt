/*
 * Carries one serializable strategy record; omitted ident or description fields default to null.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

@Serializable
data class McpStrategy(
    val uuid: String,
    val name: String,
    val ident: String? = null,
    val description: String? = null,
    val archived: Boolean,
    val tradeCount: Int,
)
