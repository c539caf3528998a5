package com.weldenor.trading.lot.business.strategy

import kotlin.time.Instant

import kotlinx.datetime.LocalDate

/**
 * One flat metric snapshot of the signal conditions evaluated for a date.
 *
 * [reason] is null when no reason is given.
 */
data class SignalSnapshot(
    val date: LocalDate,
    val spot1000: Double,
    val spot1030: Double,
    val netBn: Double,
    val hhi: Double?,
    val netRank: Double?,
    val hhiRank: Double?,
    val trade: Boolean,
    val reason: String?,
    val oiPublishedAt: Instant?,
    val baselineDays: Int = 0
)
