package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.common.XBigNumAsStringSerializer
import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.serialization.Serializable

/**
 * Per-strategy defaults for Titan.
 * Carries `source`, which defaults to TWS.
 */
@Serializable
internal data class EgsDefaults(
    val accountId: String? = null,
    val transmitToExchange: Boolean = false,
    val source: String = "TWS",
    @Serializable(with = XBigNumAsStringSerializer::class)
    val capital: XBigNum? = null,
    val scaleFactor: Double? = null
)
