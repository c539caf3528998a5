/*
 * Holds one Renko bar for a contract, with tick count, time span and optional prices, and converts
 * it to and from semicolon-separated text. toCsv writes eight cells in a fixed order, leaving null
 * prices empty, and fromCsv reads that order back, turning empty cells into null.
 */
package com.weldenor.trading.common.statistic

import com.weldenor.trading.common.toInstant
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import kotlin.time.Instant

data class RenkoBar(
    var contract: Contract ,
    var tickCount: Int,
    var start: Instant,
    var end: Instant,
    var open: XBigNum?,
    var high: XBigNum?,
    var low: XBigNum?,
    var close: XBigNum?,
) {
    /**
     * Yields null unless both open and close are set.
     */
    val direction: String? get() =
        if (open != null && close != null && open!! < close!!) "BULLISH"
        else if (open != null && close != null && open!! > close!!) "BEARISH"
        else if (open != null && close != null && open == close) "NEUTRAL"
        else null

    /**
     * The end instant is excluded from the window.
     */
    val timeWindow: OpenEndRange<Instant> get() = start..<end

    override fun toString(): String = "RenkoBar $contract $tickCount $start..$end für $contract: O: ${open}, H: ${high}, L: ${low}, C: ${close}"

    fun toCsv(): String = buildString {
        append(contract.symbol).append(";")
        append(tickCount).append(";")
        append(start).append(";")
        append(end).append(";")
        append(open?.toMinScale()?:"").append(";")
        append(high?.toMinScale()?:"").append(";")
        append(low?.toMinScale()?:"").append(";")
        append(close?.toMinScale()?:"")
    }

    companion object {
        /**
         * With idx 3, the cells at 3 through 10 are read and setIdx receives 10, so a caller's
         * next field starts at 11.
         */
        fun fromCsv(cells: List<String>, idx: Int = 0, setIdx: (Int)->Unit = {}): RenkoBar {
            var i = idx
            val instance = RenkoBar(
                Contract.fromSymbol(cells[i++]),
                cells[i++].toInt(),
                cells[i++].toInstant(),
                cells[i++].toInstant(),
                cells[i++].takeIf { it.isNotEmpty() }?.toXBigNum() ,
                cells[i++].takeIf { it.isNotEmpty() }?.toXBigNum() ,
                cells[i++].takeIf { it.isNotEmpty() }?.toXBigNum() ,
                cells[i].takeIf { it.isNotEmpty() }?.toXBigNum() )
            // reports the index of the last cell read
            setIdx(i)
            return instance
        }
        /**
         * Empty lines are skipped, and each remaining line is parsed from cell zero.
         */
        fun fromCsv(csv: String): List<RenkoBar> =
            csv.split("\n").filter{it.isNotEmpty()}.map{ fromCsv(it.split(";")) }
    }
}
