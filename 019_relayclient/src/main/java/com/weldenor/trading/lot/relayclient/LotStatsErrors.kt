/*
 * Error code strings for stats subscriptions: expired, revision changed, limit reached.
 */
package com.weldenor.trading.lot.relayclient

object LotStatsErrors {
    const val SUBSCRIPTION_EXPIRED = "STATS_SUBSCRIPTION_EXPIRED"
    const val REVISION_CHANGED = "STATS_REVISION_CHANGED"
    const val LIMIT_REACHED = "STATS_LIMIT_REACHED"
}
