/*
 * Holds a symbol, its items and a cash-secured flag, encodable through kotlinx.serialization.
 */
package com.weldenor.trading.optionstrat.http

import kotlinx.serialization.Serializable

@Serializable
data class Strategy(
    val items: List<Item>,
    val symbol: String,
    val isCashSecured: Boolean,
)
