package com.weldenor.trading.lot.business.strategy.state

import kotlin.time.Instant
import kotlinx.datetime.LocalDate

/**
 * UI slice for the pre-earnings scan. Holds the latest scan result together with
 * the short and long expiry Fridays it was computed for.
 */
data class PreEarningsScanState(
    val status: StrategyStatus = StrategyStatus.Idle,
    val message: StrategyMessage? = null,
    val screeningComputedAt: Instant? = null,
    val sp500Count: Int = 0,
    val shortExpiryFriday: LocalDate? = null,
    val longExpiryFriday: LocalDate? = null,
    val candidates: List<PreEarningsCandidate> = emptyList(),
)
