package com.weldenor.trading.common.contract

import kotlin.time.Instant

/**
 * The duration of the order. It is usually one of the following:
 * - DAY: Any time during the trading day
 * - GTC: Good 'Til Cancelled
 * - IOC: Immediate or Cancel
 * - GTD: Good 'Til Date/Time
 * - A Custom enum entry, which describes the vendor specific time-in-force.
 */
sealed class TimeInForce {
    /**
     * The empty companion object lets other files add extension functions on
     * TimeInForce.Companion.
     */
    companion object {}

    /**
     * Any time during the trading day
     */
    data object DAY : TimeInForce()

    /**
     * Good 'Til Cancelled
     */
    data object GTC : TimeInForce()

    /**
     * Immediate or Cancel
     */
    data object IOC : TimeInForce()

    /**
     * Good 'Til Date/Time
     */
    data class GTD(val until: Instant) : TimeInForce()

    /**
     * We cannot cover all possible TimeInForce variants.
     * To use this ability, create a new object which extends from TimeInForce.Custom.
     */
    abstract class Custom : TimeInForce()
}
