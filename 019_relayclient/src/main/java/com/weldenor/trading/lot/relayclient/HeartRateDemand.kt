/*
 * Serializable heart-rate demand naming a source and sequence; lease length and version default to
 * HeartRateProtocol constants, and batch support defaults to off.
 */
package com.weldenor.trading.lot.relayclient

import kotlinx.serialization.Serializable

@Serializable
data class HeartRateDemand(
    val sourceId: String,
    val sequence: Long,
    val subscriptionId: String? = null,
    val leaseSeconds: Int = HeartRateProtocol.LEASE_SECONDS,
    val supportsBatches: Boolean = false,
    val version: Int = HeartRateProtocol.VERSION,
)
