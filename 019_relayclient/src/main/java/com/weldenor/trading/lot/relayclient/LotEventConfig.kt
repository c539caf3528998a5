/*
 * Holds a single setting, the minimum update interval, which defaults to one second.
 */
package com.weldenor.trading.lot.relayclient

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

data class LotEventConfig(
    val minUpdateInterval: Duration = 1.toDuration(DurationUnit.SECONDS),
)
