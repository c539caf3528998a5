/*
 * Serializable pair of a subscription id and an expiresAt value, both required since neither has a
 * default.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsLease(
    val subscriptionId: String,
    val expiresAt: Long,
)
