package com.weldenor.trading.lot.app.relay

import kotlinx.serialization.Serializable

/**
 * Persisted defaults for the "Simple Trade" strategy. Every field is
 * required when decoding.
 */
@Serializable
data class SimpleTradeDefaults(
    val accountId: String,
    val transmitToExchange: Boolean,
    val quantity: Int,
)
