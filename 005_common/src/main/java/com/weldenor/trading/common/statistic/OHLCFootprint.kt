/*
 * Represents one trading bar for a contract over a time window. It holds optional open, high, low
 * and close prices, plus traded sizes per price split into bid, ask and neutral maps. toCsv writes
 * one semicolon-separated row: the fixed fields, then each map as a count followed by price;size
 * pairs. fromCsv reads that same layout back, and its string overload parses one bar per non-empty
 * line.
 */
package com.weldenor.trading.common.statistic

import com.weldenor.trading.common.toDuration
import com.weldenor.trading.common.toInstant
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * The constructor is private, so code outside the class builds bars through fromCsv.
 */
data class OHLCFootprint private constructor(
    var contract: Contract,
    var duration: Duration,
    var start: Instant,
    var end: Instant,
    var open: XBigNum?,
    var high: XBigNum?,
    var low: XBigNum?,
    var close: XBigNum?,
    var bid: Map<XBigNum, Long>,
    var ask: Map<XBigNum, Long>,
    var neutral: Map<XBigNum, Long>,
  ) {

  /**
   * The range includes both start and end.
   */
  val timeWindow get(): ClosedRange<Instant> {
    return start .. end
  }

  override fun toString(): String = "Bar $contract $duration $start..$end für $contract: O: $open, H: $high, L: $low, C: $close"

  companion object {
    fun fromCsv(csv: String): List<OHLCFootprint> {
      // Each line is parsed from cell 0, and empty lines such as one after a trailing newline are
      // dropped.
      return csv.split("\n").filter { it.isNotEmpty() }.map { fromCsv(it.split(";"), 0) }
    }
    /**
     * Reads cells from idx onward and hands the next unread index to setIdx, so one cell list can
     * hold several bars. For example, a bar with one bid level and empty ask and neutral maps
     * consumes 8+1+2+1+1 = 13 cells.
     */
    fun fromCsv(cells: List<String>, idx: Int = 0, setIdx: (Int) -> Unit = {}): OHLCFootprint {
      var idx = idx
      val symbol = Contract.fromSymbol(cells[idx++])
      val duration: Duration = cells[idx++].toDuration()
      val start: Instant = cells[idx++].toInstant()
      val end: Instant = cells[idx++].toInstant()
      // An empty cell becomes null, matching the empty string toCsv writes for a null price.
      val open: XBigNum? = cells[idx++].let { if (!it.isEmpty()) it.toXBigNum() else null }
      val high: XBigNum? = cells[idx++].let { if (!it.isEmpty()) it.toXBigNum() else null }
      val low: XBigNum? = cells[idx++].let { if (!it.isEmpty()) it.toXBigNum() else null }
      val close: XBigNum? = cells[idx++].let { if (!it.isEmpty()) it.toXBigNum() else null }
      // The count cell says how many two-cell price/size pairs follow; a repeated price keeps its
      // last size.
      val bidSize = cells[idx++].toInt()
      val bid = mutableMapOf<XBigNum, Long>()
      for (i in 0 until bidSize) {
        val price = cells[idx++].toXBigNum()
        val size = cells[idx++].toLong()
        bid[price] = size
      }
      val askSize = cells[idx++].toInt()
      val ask = mutableMapOf<XBigNum, Long>()
      for (i in 0 until askSize) {
        val price = cells[idx++].toXBigNum()
        val size = cells[idx++].toLong()
        ask[price] = size
      }
      val neutralSize = cells[idx++].toInt()
      val neutral = mutableMapOf<XBigNum, Long>()
      for (i in 0 until neutralSize) {
        val price = cells[idx++].toXBigNum()
        val size = cells[idx++].toLong()
        neutral[price] = size
      }
      val bar = OHLCFootprint(symbol, duration, start, end, open, high, low, close, bid, ask, neutral)
      // setIdx is reached only after every cell parsed, so a parse exception leaves the caller's
      // index unchanged.
      setIdx(idx)
      return bar
    }
  }

  fun toCsv(): String {
    val sb = StringBuilder()
    sb.append(contract.symbol).append(";")
    sb.append(duration.toString()).append(";")
    sb.append(start.toString()).append(";")
    sb.append(end.toString()).append(";")
    sb.append(open?.toMinScale() ?: "").append(";")
    sb.append(high?.toMinScale() ?: "").append(";")
    sb.append(low?.toMinScale() ?: "").append(";")
    sb.append(close?.toMinScale() ?: "").append(";")
    // Writing the count before the pairs lets fromCsv know how many to read. Sorting by price
    // makes the output independent of map iteration order.
    sb.append(bid.size)
    bid.entries.sortedBy { it.key }.forEach {
      sb.append(";")
      sb.append(it.key.toMinScale()).append(";")
      sb.append(it.value)
    }
    // Semicolons go only between cells, so the row has no trailing separator.
    sb.append(";")
    sb.append(ask.size)
    ask.entries.sortedBy { it.key }.forEach {
      sb.append(";")
      sb.append(it.key.toMinScale()).append(";")
      sb.append(it.value)
    }
    sb.append(";")
    sb.append(neutral.size)
    neutral.entries.sortedBy { it.key }.forEach {
      sb.append(";")
      sb.append(it.key.toMinScale()).append(";")
      sb.append(it.value)
    }
    return sb.toString()
  }

}
