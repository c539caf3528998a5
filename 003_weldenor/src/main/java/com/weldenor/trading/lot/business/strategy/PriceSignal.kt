package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Direction

import kotlin.time.Instant

/**
 * Represents a trading signal.
 *
 * @property timestamp Time when the signal was generated
 * @property direction Signal direction
 */
data class PriceSignal(
    val timestamp: Instant,
    val direction: Direction,
)
