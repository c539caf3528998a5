/*
 * A timestamped bid/ask quote with sizes, converted to and from semicolon-separated cells. Parsing
 * reads five consecutive cells from idx and reports the next unread index through setIdx, so one
 * row can hold several chained records. The nullable forms write and read a single "null" cell for
 * an absent quote.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toInstant
import com.weldenor.trading.common.toXBigNum
import kotlin.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class Quote(
    @Contextual val timestamp: Instant,
    val bidSize: Int, @Contextual val bid: XBigNum,
    val askSize: Int, @Contextual val ask: XBigNum
) {

    companion object {

        fun fromCsvNullable(
            cells: List<String>,
            idx: Int = 0,
            setIdx: (Int) -> Unit = {}
        ): Quote? {
            var i = idx
            if (cells[i] == "null") {
                setIdx(i + 1)
                return null
            }
            // The index is not advanced here; fromCsv consumes and reports the five cells.
            return fromCsv(cells, i, setIdx)
        }

        fun fromCsv(
            cells: List<String>,
            idx: Int = 0,
            setIdx: (Int) -> Unit = {}
        ): Quote {
            var i = idx
            val result = Quote(
                timestamp = cells[i++].toInstant(),
                bidSize = cells[i++].toInt(),
                bid = cells[i++].toXBigNum(),
                askSize = cells[i++].toInt(),
                ask = cells[i++].toXBigNum()
            )
            // Example: with idx 3, cells 3 to 7 are read and 8 is reported.
            setIdx(i)
            return result
        }

        /**
         * Empty lines are skipped, and each line needs at least five cells; any extra cells are
         * ignored.
         */
        fun fromCsv(csv: String): List<Quote> = csv.split("\n")
            .filter { it.isNotEmpty() }
            .map { fromCsv(it.split(";")) }
    }


    /**
     * Writes the fields in the same order that fromCsv reads them.
     */
    fun toCsv(): String = "$timestamp;$bidSize;$bid;$askSize;$ask"
}

fun Quote?.toCsvNullable(): String {
    if (this == null) {
        return "null"
    }
    return this.toCsv()
}
