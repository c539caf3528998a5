/*
 * Holds one option expiration and its trading class as serializable strings.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

@Serializable
data class McpOptionExpiration(val expiration: String, val tradingClass: String)
