/*
 * Holds a price move of a contract between two instants. It can be written as a versioned,
 * semicolon-separated CSV row and read back in the same order. The cell-list parser can start at
 * any index and reports where it stopped, so a rotation can be embedded in a wider row.
 */
package com.weldenor.trading.common.contract.indicator

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Contract
import kotlin.time.Instant

data class Rotation(
    val contract    : Contract,
    val from        : Instant,
    val to          : Instant,
    val move        : XBigNum
) {
    companion object {
        const val VERSION = "1"

        /**
         * Reads five cells from idx: version, symbol, from, to and move. It calls setIdx only
         * after the whole object is built, so a failed parse never moves the caller's index.
         */
        fun fromCsv(cells: List<String>, idx: Int = 0, setIdx: (Int) -> Unit = {}): Rotation {
            var i = idx
            val version     = cells[i++]
            if(version != VERSION) throw IllegalArgumentException("Unbekannte Rotation-CSV-Version '$version', erwartet '${VERSION}'")
            val result      = Rotation(
                contract = Contract.fromSymbol(cells[i++]),
                from     = Instant.parse(cells[i++]),
                to       = Instant.parse(cells[i++]),
                move     = cells[i++].toXBigNum()
            )
            setIdx(i)
            return result
        }

        /**
         * Splits on newlines and skips empty lines, so a trailing newline adds no element.
         */
        fun fromCsv(csv: String): List<Rotation>{
            val result = csv.split("\n")
                .filter { it.isNotEmpty() }
                .map       {
                    fromCsv(it.split(";"))
                }
            return result
        }
    }

    /**
     * Field order matches fromCsv, with the version tag first.
     */
    fun toCsv(): String = (
          VERSION
        +  contract.symbol               .let{";$it"}
        +  from                          .let{";$it"}
        +  to                            .let{";$it"}
        +  move                          .let{";$it"}
    )
}
