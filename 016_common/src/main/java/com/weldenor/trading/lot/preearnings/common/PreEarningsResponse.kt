/*
 * Immutable serializable snapshot pairing a computation instant and reference date with two expiry
 * Fridays, a count and the candidate list.
 */
package com.weldenor.trading.lot.preearnings.common

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * The generated serializer needs every field type, including PreEarningsCandidate, to be
 * serializable too.
 */
@Serializable
data class PreEarningsResponse(
    val computedAt: Instant,
    val referenceDate: LocalDate,
    val shortExpiryFriday: LocalDate,
    val longExpiryFriday: LocalDate,
    val sp500Count: Int,
    val candidates: List<PreEarningsCandidate>,
)
