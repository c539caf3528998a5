/*
 * Holds the event type string used for stats updates.
 */
package com.weldenor.trading.lot.relayclient

object LotStatsEvents {
    const val UPDATE = "stats.update"
}
