package com.weldenor.trading.lot.business.strategy.state

import kotlinx.datetime.LocalDate

/**
 * One ticker's screening result ahead of its earnings report.
 */
data class PreEarningsCandidate(
    val ticker: String,
    val reportDate: LocalDate,
    val reportTime: String?,
    val source: String?,
    val streetMeanEst: String?,
    val expectedMovePerc: String?,
    val ed1: LocalDate? = null,
    val ed2: LocalDate? = null,
    val dte: String? = null,
    val tickOk: Boolean? = null,
    val bandCalls: List<BandStrike> = emptyList(),
    val bandPuts: List<BandStrike> = emptyList(),
    val spreadWidth: Double? = null,
    val spreadAvg: Double? = null,
    val spreadLimit: Double? = null,
    val spreadOk: Boolean? = null,
    val note: PreEarningsNote? = null,
    val longIvRampAvg: Double? = null,
    val longIvRampEvents: Int = 0,
)
