/*
 * Holds one candle for a contract: its time span, the nullable open, high, low, close and volume
 * values, and a semicolon-separated CSV form. toCsv writes nine cells in a fixed order, with an
 * empty cell for each null value. fromCsv reads the same nine cells back from a given start index
 * and reports the next unread index through setIdx, so several records can be read from one cell
 * list.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toDuration
import com.weldenor.trading.common.toInstant
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class OHLCV(
    var contract: Contract,
    var duration: Duration = Duration.ZERO,
    @Contextual
    var start: Instant,
    @Contextual
    var end: Instant,
    @Contextual
    var open: XBigNum?,
    @Contextual
    var high: XBigNum?,
    @Contextual
    var low: XBigNum?,
    @Contextual
    var close: XBigNum?,
    @Contextual
    var volume: XBigNum?,

    ) {

    /**
     * Computed on first read and then kept, so later assignments to open do not change it.
     */
    val openAsDouble: Double? by lazy { open?.toDouble() }
    val closeAsDouble: Double? by lazy { close?.toDouble() }

    /**
     * Returns null when open or close is missing; otherwise it compares them, so open 10 and close
     * 12 gives true.
     */
    fun isBullish(): Boolean? = open?.let { o ->
        close?.let { c -> o < c }
    }

    fun isBearish(): Boolean? = open?.let { o ->
        close?.let { c -> o > c }
    }

    fun isNeutral(): Boolean? = open?.let { o ->
        close?.let { c -> o == c }
    }

    fun toCsv(): String = StringBuilder().apply {
        append(contract.symbol);append(";")
        append(duration.toString());append(";")
        append(start);append(";")
        append(end);append(";")
        // A null value is written as an empty cell, which fromCsv reads back as null.
        append(open ?: "");append(";")
        append(high ?: "");append(";")
        append(low ?: "");append(";")
        append(close ?: "");append(";")
        append(volume ?: "")
    }.toString()

    companion object {
        // A single "null" cell stands for a missing candle and consumes one cell.
        fun fromCsvNullable(cells: List<String>, idx: Int = 0, setIdx: (Int) -> Unit = {}): OHLCV? =
            if (cells[idx] == "null") {
                setIdx(idx + 1); null
            } else fromCsv(cells, idx, setIdx)


        // Reads nine consecutive cells starting at idx and throws if fewer than nine remain.
        fun fromCsv(cells: List<String>, idx: Int = 0, setIdx: (Int) -> Unit = {}): OHLCV {
            var i = idx
            return OHLCV(
                contract = Contract.fromSymbol(cells[i++]),
                duration = cells[i++].toDuration(),
                start = cells[i++].toInstant(),
                end = cells[i++].toInstant(),
                open = cells[i++].ifEmpty { null }?.toXBigNum(),
                high = cells[i++].ifEmpty { null }?.toXBigNum(),
                low = cells[i++].ifEmpty { null }?.toXBigNum(),
                close = cells[i++].ifEmpty { null }?.toXBigNum(),
                volume = cells[i++].ifEmpty { null }?.toXBigNum()
            ).also {
                // Passes the index just after the ninth cell, so idx 0 reports 9 and the caller
                // continues from there.
                setIdx(i++)
            }
        }

        // Parses one record per non-empty line, each from index 0, so the next index is not used
        // here.
        fun fromCsv(csv: String): List<OHLCV> = csv.split("\n").filter { it.isNotEmpty() }.map { fromCsv(it.split(";")) }

    }
}
