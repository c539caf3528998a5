/*
 * Immutable positions map keyed by PositionKey, tagged with a generation, a receive Instant and a
 * nullable change response.
 */
package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.response.PositionResponse
import kotlin.time.Instant

data class RawPositionsSnapshot(
    val generation: Int,
    val receivedAt: Instant,
    val positions: Map<PositionKey, PositionResponse>,
    val change: PositionResponse?,
)
