/*
 * Serializable stats subscription request; version defaults to 1 when omitted.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsSubscribeArgs(
    val clientSubscriptionId: String,
    val query: StatsQuery,
    val version: Int = 1,
) {
    init {
        // Whitespace-only ids throw IllegalArgumentException, even when decoding.
        require(clientSubscriptionId.isNotBlank())
    }
}
