package com.weldenor.trading.lot.app.relay

import kotlinx.serialization.Serializable

/**
 * Persisted "last-used" defaults for the SPX iron condor panel.
 * Missing fields fall back to the defaults below when decoding.
 */
@Serializable
data class SpxIronCondorDefaults(
    val accountId: String? = null,
    val transmitToExchange: Boolean = false,
    val quantity: Int = 1,
)
