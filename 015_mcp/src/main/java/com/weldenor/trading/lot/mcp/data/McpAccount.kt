/*
 * Account record for kotlinx.serialization; accountNumber and description default to null when
 * absent.
 */
package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires uuid, name, baseCurrency and demo, which have no defaults.
 */
@Serializable
data class McpAccount(
    val uuid: String,
    val name: String,
    val accountNumber: String? = null,
    val baseCurrency: String,
    val description: String? = null,
    val demo: Boolean
)
