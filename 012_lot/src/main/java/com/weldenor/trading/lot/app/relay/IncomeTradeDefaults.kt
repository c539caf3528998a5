package com.weldenor.trading.lot.app.relay

import kotlinx.serialization.Serializable

/**
 * Persistierte Standard-Werte für Income-Trade.
 */
@Serializable
data class IncomeTradeDefaults(
    val accountId: String,
    val transmitToExchange: Boolean,
    val praemie: Double,
)
