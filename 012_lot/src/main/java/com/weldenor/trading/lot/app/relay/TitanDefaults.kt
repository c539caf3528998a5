package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.XBigNumAsStringSerializer
import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.serialization.Serializable

/**
 * Persisted defaults for the `Titan` strategy.
 *
 * - [accountId]: the account ID to use, or `null` when none is set.
 * - [transmitToExchange]: whether orders are transmitted to the exchange.
 * - [source]: source label, `"TWS"` by default.
 * - [capital]: the capital allocation, or `null` when none is set.
 */
@Serializable
data class TitanDefaults(
    val accountId: String? = null,
    val transmitToExchange: Boolean = false,
    val source: String = "TWS",
    @Serializable(with = XBigNumAsStringSerializer::class)
    val capital: XBigNum? = null,
)
