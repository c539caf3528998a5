/*
 * Holds one ticker with its earnings report date plus optional estimate, market and past-report
 * data, as a serializable value.
 */
package com.weldenor.trading.lot.preearnings.common

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Only ticker and reportDate are required; other fields default to null, empty or zero, so
 * decoding accepts input lacking them.
 */
@Serializable
data class PreEarningsCandidate(
    val ticker: String,
    val reportDate: LocalDate,
    val reportTime: String? = null,
    val source: String? = null,
    val streetMeanEst: String? = null,
    val expectedMovePerc: String? = null,
    val sector: String? = null,
    val marketcap: Double? = null,
    val close: Double? = null,
    val pastReportDates: List<LocalDate> = emptyList(),
    val longIvRampAvg: Double? = null,
    val longIvRampEvents: Int = 0
)
