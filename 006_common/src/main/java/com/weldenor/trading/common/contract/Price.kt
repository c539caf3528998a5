/*
 * Holds a timestamped price, possibly absent, with its type, and converts it to and from
 * semicolon-separated CSV. Parsers read cells from idx onward and pass the next unread index to
 * setIdx, so callers can chain several values from one row.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toInstant
import com.weldenor.trading.common.toXBigNum
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class Price(
    @Contextual val timestamp: Instant,
    @Contextual val price: XBigNum?,
    val type: PriceType,
) {
    val priceAsDouble: Double? by lazy { price?.toDouble() }
    /**
     * A null price is written as an empty cell, which fromCsv reads back as null.
     */
    fun toCsv(): String = listOf(timestamp, price ?: "", type.name).joinToString(";")

    companion object {
        fun fromCsvNullable(cells: List<String>, idx: Int = 0, setIdx: (Int)->Unit = {}): Price? =
            if(cells[idx]=="null")
                null.also {setIdx(idx +1)}
            else Price.fromCsv(cells, idx, setIdx)

        fun fromCsv(cells: List<String>, idx: Int = 0, setIdx: (Int)->Unit = {}): Price {
            var i = idx
            return Price(
                cells[i++].toInstant(),
                cells[i++].takeIf { it.isNotEmpty() }?.toXBigNum(),
                cells[i++].let(PriceType::valueOf)
            ).also { setIdx(i) }
        }

        fun fromCsv(csv: String): List<Price> =
            csv
                .split("\n")
                .filter { it.isNotEmpty() }
                .map { line -> Price.fromCsv(line.split(";")) }
    }
}
