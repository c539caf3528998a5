/*
 * Serializable pairing of a stats lease with its initial update.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsSubscribed(
    val lease: StatsLease,
    val initial: StatsUpdate,
)
