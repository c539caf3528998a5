/*
 * Parses comma-separated rows of dated interest-rate observations into immutable records, turning
 * the rate and four percentile cells from percents into fractions. The row parser reads seven
 * cells in a fixed order from a start offset and reports the next offset through a callback, so
 * one row can hold several records. The text parser splits input into lines and runs the row
 * parser once per non-empty line.
 */
package com.weldenor.trading.common.statistic

import com.weldenor.trading.common.toLocalDate
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.datetime.LocalDate

data class InterestRate(
    val date: LocalDate,
    val type: String,
    val rate: XBigNum,
    val percentile1st: XBigNum,
    val percentile25th: XBigNum,
    val percentile75th: XBigNum,
    val percentile99th: XBigNum
) {
    /**
     * Type and percentiles are left out of the text.
     */
    override fun toString(): String = "Interest Rate $date: $rate"
    companion object {
        /**
         * A list shorter than idx plus seven cells throws IndexOutOfBoundsException; with idx 3,
         * setIdx receives 10.
         */
        fun fromCsv(cells: List<String>, idx:Int=0, setIdx:(Int)->Unit={}): InterestRate {
            var i=idx
            val date = cells[i++].toLocalDate("MM/dd/yyyy")
            val type = cells[i++]
            // Percent values are turned into fractions, keeping two more digits of scale
            val rate = cells[i++].toXBigNum().let{x->
                x.convertToScale(x.value.scale+2).div(100.toXBigNum()).toMinScale()
            }
            val percentile1st = cells[i++].toXBigNum().let{x->
                x.convertToScale(x.value.scale+2).div(100.toXBigNum()).toMinScale()
            }
            val percentile25th = cells[i++].toXBigNum().let{x->
                x.convertToScale(x.value.scale+2).div(100.toXBigNum()).toMinScale()
            }
            val percentile75th = cells[i++].toXBigNum().let{x->
                x.convertToScale(x.value.scale+2).div(100.toXBigNum()).toMinScale()
            }
            val percentile99th = cells[i++].toXBigNum().let{x->
                x.convertToScale(x.value.scale+2).div(100.toXBigNum()).toMinScale()
            }
            val kp = InterestRate(date, type, rate, percentile1st, percentile25th, percentile75th, percentile99th)
            // Runs only after every cell parsed, so a failure never advances the caller's index.
            setIdx(i)
            return kp
        }
        /**
         * Splits only on newlines and commas, with no quoting; each line starts at cell 0 and
         * cells past the seventh are ignored.
         */
        fun fromCsv(csv: String): List<InterestRate> = csv.split("\n")
            .filter{it.isNotEmpty()}
            .map {
                it.split(",").let { fromCsv(it)}
            }
    }
}
