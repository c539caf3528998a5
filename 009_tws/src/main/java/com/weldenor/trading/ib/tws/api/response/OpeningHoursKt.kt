@file:JvmName("OpeningHoursKt")

package com.weldenor.trading.ib.tws.api.response

import kotlin.time.Instant

/**
 * Checks whether a specific [Instant] is contained within this `Pair<Instant, Instant>`.
 *
 * @param instant the Instant to check for containment.
 * @return true if the [instant] is contained within the interval, false otherwise.
 */
@Suppress("NOTHING_TO_INLINE")
private inline operator fun Pair<Instant, Instant>.contains(instant: Instant): Boolean =
    instant <= second && instant >= first
