/*
 * Serializable value pairing a stats period with optional from/until strings and a time zone.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input; timeZone then falls back to
 * America/New_York.
 */
@Serializable
data class StatsResolvedPeriod(
    val period: StatsPeriod,
    val from: String? = null,
    val until: String? = null,
    val timeZone: String = "America/New_York",
)
