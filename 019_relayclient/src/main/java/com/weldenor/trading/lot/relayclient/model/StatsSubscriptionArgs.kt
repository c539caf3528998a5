package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Arguments identifying a stats subscription.
 *
 * @property subscriptionId Subscription identifier; must not be blank.
 */
@Serializable
public data class StatsSubscriptionArgs(
    public val subscriptionId: String,
) {
    init {
        // Runs on deserialization too; blank ids throw IllegalArgumentException.
        require(subscriptionId.isNotBlank())
    }
}
