/*
 * Converts one stock's JSON-decoded earnings record into SingleStockEarningsData, mapping the
 * numeric release code through ReleaseTime.fromCode.
 */
package com.weldenor.trading.earningswhispers.ktor

import com.weldenor.trading.earningswhispers.ReleaseTime
import com.weldenor.trading.earningswhispers.SingleStockEarningsData
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SingleStockJsonEarningsData(
    val ticker: String,
    val company: String,
    val description: String,
    @Contextual
    val nextEPSDate: LocalDateTime,
    val releaseTime: Int,
    @Contextual
    val confirmDate: LocalDateTime? = null,
    @Contextual
    val lastEPSTime: LocalDateTime? = null,
    val unknown: Map<String, JsonElement> = emptyMap(),
) {
    // The local date-times are interpreted as US Eastern time
    fun toEarningsData(): SingleStockEarningsData {
        // Only the date part of nextEPSDate is kept, so its time of day is dropped; null optional
        // times stay null and are not converted.
        return SingleStockEarningsData(
            ticker,
            company,
            description,
            nextEPSDate.date,
            lastEPSTime?.toInstant(TimeZone.of("America/New_York")),
            ReleaseTime.fromCode(releaseTime),
            confirmDate?.toInstant(TimeZone.of("America/New_York")),
        )
    }
}
