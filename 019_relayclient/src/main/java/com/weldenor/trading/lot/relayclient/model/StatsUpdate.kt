/*
 * Holds one serializable stats update, pairing a query and its payload with sequence, revision and
 * timestamp fields.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, for example a missing version becomes 1 and a
 * missing pnlMasked becomes false.
 */
@Serializable
data class StatsUpdate(
    val subscriptionId: String,
    val clientSubscriptionId: String,
    val sequence: Long,
    val revision: String,
    val asOf: Long,
    val query: StatsQuery,
    val payload: StatsPayload,
    val currency: String? = null,
    val period: StatsResolvedPeriod? = null,
    val quality: StatsQuality = StatsQuality(),
    val pnlMasked: Boolean = false,
    val version: Int = 1,
)
