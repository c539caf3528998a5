package com.weldenor.trading.common.contract.chain

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * typical strike with a call and a put.
 */
@Serializable
data class Strike<T>(
    /** strike price */
    @Contextual val strike: XBigNum,
    /** put option at this strike. */
    val put: Option,
    /** call option at this strike. */
    val call: Option,
    /**
     * generic data holder (e.g. market data) for the put option.
     */
    val putValue: T?,
    /**
     * generic data holder (e.g. market data) for the call option.
     */
    val callValue: T?,
) {
    /**
     * Row layout is strike;put;call, the reverse of the constructor's put/call argument order
     * being irrelevant here since fromCsv reads them back in this same order.
     */
    fun toCsv(write: (T?) -> String): String = buildString {
        append(strike.toString())
        append(";")
        append(write(putValue))
        append(";")
        append(write(callValue))
    }

    companion object {
        fun <T> fromCsv(
            toOption: (strike: XBigNum, right: Right) -> Option,
            cells: List<String>,
            idx: Int = 0,
            setIdx: (Int) -> Unit = {},
            parse: (csv: List<String>, idx: Int, setIdx: (Int) -> Unit) -> T?
        ): Strike<T> {
            var i = idx
            val strike = cells[i++].toXBigNum()
            // parse reports the next cell index through its callback
            val putValue = parse(cells, i, { i = it })
            // Order matters: the call value is read from wherever the put parse left the index, so
            // put cells must precede call cells in each row.
            val callValue = parse(cells, i, { i = it })
            val put = toOption(strike, Right.PUT)
            val call = toOption(strike, Right.CALL)
            val strikeObj = Strike(strike, put, call, putValue, callValue)
            // Report the index after the last consumed cell so a caller can parse further strikes
            // from the same row.
            setIdx(i)
            return strikeObj
        }

        fun <T> fromCsv(
            toOption: (strike: XBigNum, right: Right) -> Option,
            csv: String,
            parse: (csv: List<String>, idx: Int, setIdx: (Int) -> Unit) -> T?
        ) = csv.split("\n")
            .filter { it.isNotEmpty() }
            .map {
                // Each non-empty line is one strike starting at cell 0; the final index is
                // discarded.
                fromCsv(toOption, it.split(";"), parse = parse)
            }
    }
}
