package com.weldenor.trading.lot.spxironcondor.common

import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * The gamma-signal service's evaluation of one trading day: the curve figures at the two spots and
 * the ranks that decide the trade; [evaluation] is null when no curve could be built ([reason] says why).
 */
@Serializable
data class GammaSignalResponse(
    val date: LocalDate,
    val evaluation: GammaSignalEvaluation? = null,
    val reason: String? = null,
    val oiPublishedAt: Instant? = null,
    val baseline: List<GammaSignalBaselineDay> = emptyList(),
)

/** The ranks and raw figures of the day, as the service computed them. */
@Serializable
data class GammaSignalEvaluation(
    val spot1000: Double,
    val spot1030: Double,
    val netBn: Double,
    val hhi: Double? = null,
    val netRank: Double? = null,
    val hhiRank: Double? = null,
    val trade: Boolean = false,
    val reason: String? = null,
)

/** One earlier day of the baseline the ranks are taken against; [netBn] is null where the day had no curve. */
@Serializable
data class GammaSignalBaselineDay(
    val date: LocalDate,
    val netBn: Double? = null,
)
