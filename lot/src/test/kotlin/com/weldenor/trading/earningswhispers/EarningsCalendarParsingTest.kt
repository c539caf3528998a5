/*
 * Tests decoding of an earnings calendar answer. Each array element goes through
 * decodeWithUnknown, which returns the known fields as JsonEarningsData plus the keys it did not
 * recognise. toEarningsData then turns those fields into a date, a time, a release time and
 * instants.
 */
package com.weldenor.trading.earningswhispers

import com.weldenor.trading.earningswhispers.ktor.JsonEarningsData
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Instant

class EarningsCalendarParsingTest {
    // As fetchEarnings(date) reads the calendar answer: strict Json, unknown keys set aside.
    private val json = Json { ignoreUnknownKeys = false }

    /**
     * Splits the answer into its elements first, so each entry is decoded on its own.
     */
    private fun parse(answer: String) = json.parseToJsonElement(answer).jsonArray
        .map { decodeWithUnknown(json, JsonEarningsData.serializer(), it) }

    @Test
    fun `reads an earnings calendar answer`() {
        val parsed = parse(
            """
            [{"ticker": "AAPL", "company": "Apple Inc.", "total": 12, "nextEPSDate": "2025-07-31T00:00:00",
              "releaseTime": 3, "confirmDate": "2025-07-01T16:30:00", "epsTime": "2025-07-31T16:30:00",
              "q1EstEPS": 1.42, "newField": "x"}]
            """.trimIndent()
        ).single()

        // The unrecognised newField is collected in unknown instead of failing the strict Json.
        assertEquals(setOf("newField"), parsed.unknown.keys)
        val earnings = parsed.value.toEarningsData()
        assertEquals("AAPL", earnings.ticker)
        assertEquals(LocalDate(2025, 7, 31), earnings.date)
        assertEquals(LocalTime(16, 30), earnings.time)
        // The answer's releaseTime 3 maps to AFTER_MARKET.
        assertEquals(ReleaseTime.AFTER_MARKET, earnings.releaseTime)
        // 16:30 in New York during daylight saving time is 20:30 UTC.
        assertEquals(Instant.parse("2025-07-01T20:30:00Z"), earnings.confirmInstant)
        // In the same way, 16:30 on July 31 in New York becomes 20:30 UTC.
        assertEquals(Instant.parse("2025-07-31T20:30:00Z"), earnings.instant)
    }

    @Test
    fun `fails on an answer that does not parse`() {
        assertFailsWith<SerializationException> {
            // This entry lacks the date and time fields the first answer had, and decoding it
            // throws SerializationException.
            parse("""[{"ticker": "AAPL", "company": "Apple Inc.", "total": 12, "releaseTime": 1}]""")
        }
    }
}
