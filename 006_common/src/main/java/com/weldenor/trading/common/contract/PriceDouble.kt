/*
 * Converts a timestamped, possibly missing price to and from semicolon-separated CSV cells.
 * Parsers start at idx and pass the next unread index to setIdx, letting callers decode several
 * records from one row in turn.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.toInstant
import kotlin.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class PriceDouble(
    @Contextual
    val timestamp: Instant,
    val price: Double?,
) {
    fun toCsv(): String {
        return "$timestamp;${price ?: ""}"
    }

    companion object {

        /**
         * Consumes one cell for a "null" marker, otherwise two, matching what toCsvNullable
         * writes.
         */
        fun fromCsvNullable(cells: List<String>, idx: Int = 0, setIdx: (Int) -> Unit = {}): PriceDouble? {
            if (cells[idx] == "null") {
                setIdx(idx + 1)
                return null
            }

            return fromCsv(cells, idx, setIdx)
        }

        fun fromCsv(cells: List<String>, idx: Int = 0, setIdx: (Int) -> Unit = {}): PriceDouble {
            var i = idx
            val timestamp = cells[i++].toInstant()
            val price = cells[i++].ifEmpty { null }?.toDouble()
            return PriceDouble(timestamp, price).apply { setIdx(i) }
        }

        fun fromCsv(csv: String): List<PriceDouble> {
            return csv
                .split("\n")
                .filter { it.isNotEmpty() }
                .map { PriceDouble.fromCsv(it.split(";")) }
        }
    }
}

fun PriceDouble?.toCsvNullable(): String {
    return when(this) {
        null -> "null"
        else -> this.toCsv()
    }
}
