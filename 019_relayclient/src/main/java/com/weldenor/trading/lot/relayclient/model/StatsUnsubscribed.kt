package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/** Notice that a stats subscription has ended. */
@Serializable
data class StatsUnsubscribed(
    val subscriptionId: String,
)
