/*
 * Holds one open/high/low/close price bar for a contract over a start-to-end window, and converts
 * bars to and from semicolon-separated text. toCsv writes eight cells in a fixed order, and
 * fromCsv reads them back by the same positions. An empty cell stands for a missing price. The
 * string overload splits text into lines and parses each line on its own.
 */
package com.weldenor.trading.common.statistic

import com.weldenor.trading.common.toDuration
import com.weldenor.trading.common.toInstant
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import kotlin.time.Duration
import kotlin.time.Instant

data class Bar private constructor(
    var contract: Contract,
    var duration: Duration,
    var start: Instant,
    var end: Instant,
    var open: XBigNum?,
    var high: XBigNum?,
    var low: XBigNum?,
    var close: XBigNum?,
) {
    /**
     * Null unless both open and close are set. For example, open 10 and close 12 gives BULLISH.
     */
    val direction
        get(): String? = when {
            open != null && close != null && open!! < close!! -> "BULLISH"
            open != null && close != null && open!! > close!! -> "BEARISH"
            open != null && close != null && open!! == close!! -> "NEUTRAL"
            else -> null
        }

    /**
     * The range is half-open, so end itself lies outside the window.
     */
    val timeWindow
        get(): OpenEndRange<Instant> = start ..< end

    override fun toString(): String =
        "Bar $contract $duration $start..$end für $contract: O: $open, H: $high, L: $low, C: $close"

    fun toCsv(): String {
        val sb = StringBuilder()
        sb.append(contract.symbol).append(";")
        sb.append(duration).append(";")
        sb.append(start).append(";")
        sb.append(end).append(";")
        sb.append(open?.toMinScale() ?: "").append(";")
        sb.append(high?.toMinScale() ?: "").append(";")
        sb.append(low?.toMinScale() ?: "").append(";")
        sb.append(close?.toMinScale() ?: "")
        return sb.toString()
    }

    companion object {
        /**
         * Reads eight cells starting at idx. setIdx receives the index of the last cell read (idx
         * + 7), not the next unread one, so a following record starts at that value plus one.
         */
        fun fromCsv(cells: List<String>, idx: Int = 0, setIdx: (Int) -> Unit = {}): Bar {
            var i = idx
            val contract = Contract.fromSymbol(cells[i++])
            val duration: Duration = cells[i++].let { it.toDuration() }
            val start: Instant = cells[i++].let { it.toInstant() }
            val end: Instant = cells[i++].let { it.toInstant() }
            // An empty cell becomes null before parsing, matching the empty text toCsv writes for
            // a missing price.
            val open = cells[i++].ifEmpty { null }?.toXBigNum()
            val high = cells[i++].ifEmpty { null }?.toXBigNum()
            val low = cells[i++].ifEmpty { null }?.toXBigNum()
            val close = cells[i].ifEmpty { null }?.toXBigNum()
            val result = Bar(
                contract,
                duration,
                start,
                end,
                open,
                high,
                low,
                close,
            )
            setIdx(i)
            return result
        }

        fun fromCsv(csv: String): List<Bar> {
            // Empty lines are skipped. A line with fewer than eight cells throws
            // IndexOutOfBoundsException.
            return csv.split("\n")
                .filter { it.isNotEmpty() }
                .map { fromCsv(it.split(";")) }
        }
    }
}
