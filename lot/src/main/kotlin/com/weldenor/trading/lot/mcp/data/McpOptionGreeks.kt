package com.weldenor.trading.lot.mcp.data

import kotlinx.serialization.Serializable

/**
 * Griechen einer Option als Text; fehlende Werte bleiben null, nur der Zeitstempel ist immer da.
 */
@Serializable
data class McpOptionGreeks(
    val delta: String? = null,
    val gamma: String? = null,
    val theta: String? = null,
    val vega: String? = null,
    val impliedVolatility: String? = null,
    val underlyingPrice: String? = null,
    val pvDividend: String? = null,
    val timestamp: String,
)
