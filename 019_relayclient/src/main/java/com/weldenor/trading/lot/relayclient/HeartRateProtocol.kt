/*
 * Holds the heart-rate command names, timing values and size limits, and builds command
 * descriptors for the source, publish and remove commands.
 */
package com.weldenor.trading.lot.relayclient

import com.weldenor.trading.lot.relay.command.CommandDescriptor

object HeartRateProtocol {
    const val SOURCE = "heartRate.source"
    const val PUBLISH = "heartRate.publish"
    const val REMOVE = "heartRate.remove"
    const val DEMAND = "heartRate.demand"
    const val EXPIRED = "HEART_RATE_EXPIRED"

    const val VERSION = 1
    const val LEASE_SECONDS = 45
    const val RENEW_SECONDS = 15
    const val MAX_AGE_MILLIS = 10_000L
    const val MAX_BATCH_PACKETS = 128
    const val MAX_RR_INTERVALS = 256
    const val MAX_BATCH_RR_INTERVALS = 1_024

    /**
     * Only three of the five names get descriptors; DEMAND and EXPIRED are left out, and each
     * descriptor is built with LotScopes.READ as its scope.
     */
    val descriptors = listOf(SOURCE, PUBLISH, REMOVE).map {
        CommandDescriptor(
            name = it,
            scope = LotScopes.READ,
        )
    }
}
