/*
 * Holds one snapshot of an option chain with double prices: the underlying price, a synthetic
 * price and an interest rate, each with its own timestamp and possibly null, plus the strikes. It
 * serializes with kotlinx and also to semicolon-separated CSV. toCsv writes the fields in a fixed
 * order, then the strike count, then each strike's cells. fromCsv reads them back in that same
 * order through a running cell index.
 */
package com.weldenor.trading.common.contract.chain

import com.weldenor.trading.common.toInstant
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OptionChainDef
import com.weldenor.trading.common.contract.PriceDouble
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.contract.toCsvNullable
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class PriceDoubleOptionChain(
    override val underlying: Underlying,
    override val tradingClass: String,
    @Contextual override val expiration: LocalDate,
    @Contextual override val timestamp: Instant,
    @Contextual val price: Double?,
    @Contextual val priceTimestamp: Instant?,
    @Contextual val syntheticPrice: Double?,
    @Contextual val syntheticPriceTimestamp: Instant?,
    @Contextual val interestRate: Double?,
    @Contextual val interestRateTimestamp: Instant?,
    override val strikes: List<Strike<PriceDouble>>

) : OptionChain<PriceDouble> {

    /**
     * Takes underlying, trading class and expiration from the chain definition.
     */
    constructor(
        chainDef: OptionChainDef,
        timestamp: Instant,
        price: Double?,
        priceTimestamp: Instant?,
        syntheticPrice: Double?,
        syntheticPriceTimestamp: Instant?,
        interestRate: Double?,
        interestRateTimestamp: Instant?,
        strikes: List<Strike<PriceDouble>>
    ) : this(
        chainDef.underlying,
        chainDef.tradingClass,
        chainDef.expiration,
        timestamp,
        price,
        priceTimestamp,
        syntheticPrice,
        syntheticPriceTimestamp,
        interestRate,
        interestRateTimestamp,
        strikes
    )

    /**
     * Prints only the number of strikes, not the strikes themselves.
     */
    override fun toString(): String {
        return "PriceDoubleOptionChain(underlying=$underlying, tradingClass='$tradingClass', expiration=$expiration, timestamp=$timestamp, price=$price, priceTimestamp=$priceTimestamp, syntheticPrice=$syntheticPrice, syntheticPriceTimestamp=$syntheticPriceTimestamp, interestRate=$interestRate, interestRateTimestamp=$interestRateTimestamp, strikes=${strikes.size})"
    }

    /**
     * Column order must match fromCsv exactly, and null values become empty cells.
     */
    fun toCsv() = buildString {
        append(timestamp)
        append(";")
        append(price ?: "")
        append(";")
        append(priceTimestamp ?: "")
        append(";")
        append(syntheticPrice ?: "")
        append(";")
        append(syntheticPriceTimestamp ?: "")
        append(";")
        // The rate is held as a fraction and written as a percent, so 0.045 becomes 4.5; fromCsv
        // divides by 100 again.
        append(interestRate?.let { it * 100.0 } ?: "")
        append(";")
        append(interestRateTimestamp ?: "")
        append(";")
        // The count comes before the strikes so the reader knows how many to parse.
        append(strikes.size)
        strikes.forEach { append(";"); append(it.toCsv { it.toCsvNullable() }) }
    }

    /**
     * Only the timestamp changes and every other field keeps its value; the result is cast to the
     * caller's T without a check.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : OptionChain<*>> copy(timestamp: Instant) =
        copy(timestamp = timestamp, price = price) as T

    companion object {

        /**
         * Parsing starts at idx, and setIdx receives the index just past the last cell consumed,
         * so a caller can keep reading further cells. Empty optional cells become null, while the
         * timestamp and strike count cells must parse or an exception is thrown.
         */
        fun fromCsv(chainDef: OptionChainDef, cells: List<String>, idx: Int = 0, setIdx: (Int) -> Unit = {}): PriceDoubleOptionChain {
            var i = idx
            val timestamp = cells[i++].toInstant()
            val price = cells[i++].takeIf { it.isNotEmpty() }?.toDouble()
            val priceTimestamp = cells[i++].takeIf { it.isNotEmpty() }?.toInstant()
            val syntheticPrice = cells[i++].takeIf { it.isNotEmpty() }?.toDouble()
            val syntheticPriceTimestamp = cells[i++].takeIf { it.isNotEmpty() }?.toInstant()
            val interestRate = cells[i++].takeIf { it.isNotEmpty() }?.let { it.toDouble() / 100.0 }
            val interestRateTimestamp = cells[i++].takeIf { it.isNotEmpty() }?.toInstant()
            val strikeSize = cells[i++].toInt()
            val strikes = ArrayList<Strike<PriceDouble>>()
            repeat(strikeSize) {
                // Strike.fromCsv reads from i and moves it forward through the callback, building
                // each option from chainDef.
                val strike = Strike.fromCsv({ strike, right -> Option(chainDef, strike, right)}, cells, i, { i = it }, PriceDouble::fromCsvNullable)
                strikes += strike
            }
            val result = PriceDoubleOptionChain(chainDef, timestamp, price, priceTimestamp, syntheticPrice, syntheticPriceTimestamp, interestRate, interestRateTimestamp, strikes)
            // The index is reported only after the whole chain has parsed.
            setIdx(i)
            return result
        }

        /**
         * Each non-empty line is one chain. On failure it prints the line's position among the
         * non-empty lines and rethrows.
         */
        fun fromCsv(chainDef: OptionChainDef, csv: String): List<PriceDoubleOptionChain> = csv.split("\n").filter { it.isNotEmpty() }.mapIndexed { idx, value ->
            try { fromCsv(chainDef, value.split(";")) } catch (e: Exception) { println("Fehler in Zeile $idx: $value"); throw e }
        }

    }
}
