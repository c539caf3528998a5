/*
 * Holds one price extremum of a contract: its time, price and whether it is a high or low. It can
 * be written as a semicolon-separated CSV row that starts with a version tag. The row is read back
 * in the same field order. Parsing can begin at any cell index and reports the index after the
 * fields it used, so an extremum can sit inside a longer row.
 */
package com.weldenor.trading.common.contract.indicator

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import kotlin.time.Instant

data class Extrema(
    val contract        : Contract,
    val extremaTimestamp: Instant,
    val extremaPrice    : XBigNum,
    val type            : ExtremaType
) {

    companion object {
        const val VERSION = "1"

        /**
         * Reads five cells from idx: version, symbol, timestamp, price and type. For idx 0 it
         * reports 5 to setIdx. A version other than VERSION, or a malformed timestamp or type
         * name, throws.
         */
        fun fromCsv(cells: List<String>, idx: Int = 0, setIdx: (Int) -> Unit = {}): Extrema {
            var i = idx
            val version   = cells[i++]

            if(version != VERSION) throw IllegalArgumentException("Unbekannte Extrema-CSV-Version '$version', erwartet '${VERSION}'")

            val contract       = Contract.fromSymbol(cells[i++])
            val timestamp      = Instant.parse(cells[i++])
            val price          = cells[i++].toXBigNum()
            val type           = ExtremaType.valueOf(cells[i++])
            setIdx.invoke(i)

            return Extrema(
                contract      = contract,
                extremaPrice  = price,
                extremaTimestamp   = timestamp,
                type          = type
            )
        }
        /**
         * Parses one extremum per non-empty line, starting at cell 0.
         */
        fun fromCsv(csv: String): List<Extrema> = csv.split("\n").filter{ it.isNotEmpty() }.map{ fromCsv(it.split(";")) }
    }

    /**
     * Writes the fields in the same order as fromCsv reads them.
     */
    fun toCsv(): String {
        return VERSION
            .let{it + contract.symbol       .let{";$it"}}
            .let{it + extremaTimestamp .let{";$it"}}
            .let{it + extremaPrice          .let{";$it"}}
            .let{it + type                 .let{";$it"}}
    }
}
