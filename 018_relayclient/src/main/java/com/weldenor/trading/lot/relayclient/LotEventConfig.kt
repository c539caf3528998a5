package com.weldenor.trading.lot.relayclient

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Drosselung der Events (STRATEGY_UPDATE, DESKTOP_UPDATE): zwischen zwei
 * weitergesendeten Updates liegt mindestens [minUpdateInterval].
 */
data class LotEventConfig(
    val minUpdateInterval: Duration = 1.toDuration(DurationUnit.SECONDS),
)
