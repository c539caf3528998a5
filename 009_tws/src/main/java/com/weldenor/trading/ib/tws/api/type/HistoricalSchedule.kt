/*
 * Holds a begin and end instant together with a list of sessions.
 */
package com.weldenor.trading.ib.tws.api.type

import kotlin.time.Instant

data class HistoricalSchedule(
    val begin: Instant,
    val end: Instant,
    val sessions: List<HistoricalSession>,
)
