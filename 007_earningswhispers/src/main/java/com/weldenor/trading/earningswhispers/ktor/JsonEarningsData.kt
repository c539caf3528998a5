/*
 * Holds one earnings event as decoded from JSON and reduces it to the domain EarningsData. The
 * nextEPSDate, epsTime and quarterDate timestamps are decoded by whatever contextual serializer
 * the Json instance registers, and the numeric estimates and results go through
 * XBigNumAsDoubleSerializer.
 */
package com.weldenor.trading.earningswhispers.ktor

import com.weldenor.trading.common.XBigNumAsDoubleSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.earningswhispers.EarningsData
import com.weldenor.trading.earningswhispers.ReleaseTime
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Represents the raw JSON structure of an earnings event.
 */
@Serializable
data class JsonEarningsData(
    val ticker: String,
    val company: String,
    val total: Int,
    @Contextual
    val nextEPSDate: LocalDateTime,
    val releaseTime: Int,
    val qDate: String? = null,
    @Serializable(with = XBigNumAsDoubleSerializer::class)
    val q1RevEst: XBigNum? = null,
    @Serializable(with = XBigNumAsDoubleSerializer::class)
    val q1EstEPS: XBigNum? = null,
    val confirmDate: LocalDateTime? = null,
    @Contextual
    val epsTime: LocalDateTime? = null,
    @Contextual
    val quarterDate: LocalDateTime? = null,
    @Serializable(with = XBigNumAsDoubleSerializer::class)
    val qSales: XBigNum? = null,
    @Serializable(with = XBigNumAsDoubleSerializer::class)
    val revenue: XBigNum? = null,
    @Serializable(with = XBigNumAsDoubleSerializer::class)
    val eps: XBigNum? = null,
    @Serializable(with = XBigNumAsDoubleSerializer::class)
    val surprise: XBigNum? = null,
    val direction: String? = null,
    val unknown: Map<String, JsonElement> = emptyMap(),
) {
    /**
     * Copies only identity, date, time, release-time and confirmation fields; estimates, revenue,
     * eps, surprise, direction and unknown are left out.
     */
    fun toEarningsData(): EarningsData {
        // The date comes from nextEPSDate and the time from epsTime, so time is null when epsTime
        // is absent. confirmDate is read as New York wall-clock time, so 09:00 under UTC-5 becomes
        // the 14:00 UTC instant.
        return EarningsData(
            ticker = ticker,
            company = company,
            date = nextEPSDate.date,
            time = epsTime?.time,
            releaseTime = ReleaseTime.fromCode(releaseTime),
            confirmInstant = confirmDate?.toInstant(TimeZone.of("America/New_York")),
        )
    }
}
