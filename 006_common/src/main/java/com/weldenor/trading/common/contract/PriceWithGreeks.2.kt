/*
 * Holds a timestamped price record with eight optional numeric fields and converts it to and from
 * semicolon-separated text. toCsv writes the timestamp and then the eight fields in constructor
 * order, leaving a cell empty for each null. fromCsv reads them back in the same order and turns
 * empty cells into null. The index-based overloads let a caller parse this record out of a longer
 * row of cells, and setIdx reports where the next record starts.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toInstant
import com.weldenor.trading.common.toXBigNum
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class PriceWithGreeks @OptIn(ExperimentalTime::class) constructor(
    @Contextual val timestamp: Instant,
    @Contextual val price: XBigNum?,
    @Contextual val delta: XBigNum?,
    @Contextual val gamma: XBigNum?,
    @Contextual val vega: XBigNum?,
    @Contextual val theta: XBigNum?,
    @Contextual val underlyingPrice: XBigNum?,
    @Contextual val impliedVolatility: XBigNum?,
    @Contextual val pvDividend: XBigNum?
) {
    /**
     * Computed once, on first access, and null when price is null.
     */
    val priceAsDouble by lazy {
        price?.let { it.toDouble() }
    }

    val deltaAsDouble by lazy {
        delta?.let { it.toDouble() }
    }

    fun toCsv(): String {
        val result = StringBuilder()

        // Cell order here must match the read order in fromCsv. For example, a record with only a
        // price produces the timestamp, the price and seven empty cells, joined by eight
        // semicolons.
        result.append(timestamp)
        result.append(";")
        result.append(price ?: "")
        result.append(";")
        result.append(delta ?: "")
        result.append(";")
        result.append(gamma ?: "")
        result.append(";")
        result.append(vega ?: "")
        result.append(";")
        result.append(theta ?: "")
        result.append(";")
        result.append(underlyingPrice ?: "")
        result.append(";")
        result.append(impliedVolatility ?: "")
        result.append(";")
        result.append(pvDividend ?: "")

        return result.toString()
    }

    companion object {
        /**
         * A cell holding the literal text null stands for a whole missing record and consumes
         * exactly one cell. Otherwise the record is parsed starting at idx.
         */
        fun fromCsvNullable(
            cells: List<String>,
            idx: Int = 0,
            setIdx: (Int) -> Unit = {}
        ): PriceWithGreeks? {
            return if (cells[idx] == "null") {
                setIdx(idx + 1)
                null
            } else {
                fromCsv(cells, idx, setIdx)
            }
        }

        fun fromCsv(
            cells: List<String>,
            idx: Int = 0,
            setIdx: (Int) -> Unit = {}
        ): PriceWithGreeks {
            // Nine consecutive cells are consumed, so setIdx receives idx + 9. A row with too few
            // cells makes the list access throw.
            var i = idx

            val result = PriceWithGreeks(
                timestamp = cells[i++].toInstant(),
                price = cells[i++].let { if (it.isNotEmpty()) it.toXBigNum() else null },
                delta = cells[i++].let { if (it.isNotEmpty()) it.toXBigNum() else null },
                gamma = cells[i++].let { if (it.isNotEmpty()) it.toXBigNum() else null },
                vega = cells[i++].let { if (it.isNotEmpty()) it.toXBigNum() else null },
                theta = cells[i++].let { if (it.isNotEmpty()) it.toXBigNum() else null },
                underlyingPrice = cells[i++].let { if (it.isNotEmpty()) it.toXBigNum() else null },
                impliedVolatility = cells[i++].let { if (it.isNotEmpty()) it.toXBigNum() else null },
                pvDividend = cells[i++].let { if (it.isNotEmpty()) it.toXBigNum() else null }
            )

            setIdx(i)
            return result
        }

        /**
         * Each non-empty line becomes one record read from its first cell. Cells beyond the ninth
         * are ignored.
         */
        fun fromCsv(csv: String) =
            csv
                .split("\n")
                .filter { it.isNotEmpty() }
                .map {
                    PriceWithGreeks.fromCsv(it.split(";"))
                }
    }
}
