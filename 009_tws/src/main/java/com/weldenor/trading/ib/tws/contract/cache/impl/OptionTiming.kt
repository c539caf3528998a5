/*
 * Serializable record of an option's last trading time, which may be null, its last trading date
 * and its expiration.
 */
package com.weldenor.trading.ib.tws.contract.cache.impl

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class OptionTiming(
    val lastTradingTime: Instant?,
    val lastTradingDate: LocalDate,
    val expiration: LocalDate,
)
