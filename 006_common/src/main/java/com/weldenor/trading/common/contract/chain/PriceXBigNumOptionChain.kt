/*
 * Holds a snapshot of one option chain: the underlying price, a synthetic price and an interest
 * rate, each with its own timestamp, plus per-strike put and call prices. The file-level
 * annotation makes every XBigNum field use XBigNumAsDoubleSerializer. toCsv writes the fields as
 * semicolon-separated cells in a fixed order, and fromCsv reads them back in that same order.
 * toOptionChainWithGreeks turns each strike price into a greeks-capable value that reads its
 * inputs from this chain.
 */
@file:UseSerializers(XBigNumAsDoubleSerializer::class)

package com.weldenor.trading.common.contract.chain

import com.weldenor.trading.common.XBigNumAsDoubleSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OptionChainDef
import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.contract.toCsvNullable
import com.weldenor.trading.common.toInstant
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.yearsBetween
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

/**
 * Each price, synthetic price and rate is nullable and has its own timestamp. The timestamp field
 * is when the chain itself was calculated.
 */
@Serializable
data class PriceXBigNumOptionChain(
    override val underlying: Underlying,
    override val tradingClass: String,
    @Contextual override val expiration: LocalDate,
    @Contextual override val timestamp: Instant, // time of calculating
    @Contextual val price: XBigNum?,
    @Contextual val priceTimestamp: Instant?,
    @Contextual val syntheticPrice: XBigNum?,
    @Contextual val syntheticPriceTimestamp: Instant?,
    @Contextual val interestRate: XBigNum?,
    @Contextual val interestRateTimestamp: Instant?,
    override val strikes: List<Strike<Price>>
) : OptionChain<Price> {
    /**
     * Takes underlying, tradingClass and expiration from chainDef, so callers supply only the
     * market data.
     */
    constructor(chainDef: OptionChainDef, timestamp: Instant,
                price: XBigNum?, priceTimestamp: Instant?,
                syntheticPrice: XBigNum?, syntheticPriceTimestamp: Instant?,
                interestRate: XBigNum?, interestRateTimestamp: Instant?, strikes: List<Strike<Price>>
    ) : this(underlying = chainDef.underlying, tradingClass = chainDef.tradingClass, expiration = chainDef.expiration, timestamp = timestamp,
        price = price, priceTimestamp = priceTimestamp, syntheticPrice = syntheticPrice, syntheticPriceTimestamp = syntheticPriceTimestamp,
        interestRate = interestRate, interestRateTimestamp = interestRateTimestamp,
        strikes = strikes
    )

    /**
     * Prints only the number of strikes, not their contents, to keep the output short.
     */
    override fun toString()
    = "PriceOptionChain(underlying=$underlying, tradingClass='$tradingClass', expiration=$expiration, timestamp=$timestamp, " +
            "price=$price, priceTimestamp=$priceTimestamp, syntheticPrice=$syntheticPrice, syntheticPriceTimestamp=$syntheticPriceTimestamp, " +
            "interestRate=$interestRate, interestRateTimestamp=$interestRateTimestamp, " +
            "strikes=${strikes.size})"

    /**
     * The layout is timestamp, price, priceTimestamp, syntheticPrice, syntheticPriceTimestamp,
     * rate, rateTimestamp, strike count, then each strike's cells. A null field becomes an empty
     * cell, which fromCsv reads back as null.
     */
    fun toCsv(): String {
        val s = StringBuilder()
        s.append(this.timestamp.toString())
        s.append(";")
        s.append(this.price?.toString() ?: "")
        s.append(";")
        s.append(this.priceTimestamp?.toString() ?: "")
        s.append(";")
        s.append(this.syntheticPrice?.toString() ?: "")
        s.append(";")
        s.append(this.syntheticPriceTimestamp?.toString() ?: "")
        s.append(";")
        // interest rate is written as a percentage
        s.append(this.interestRate?.times(100.toXBigNum())?.toString() ?: "")
        s.append(";")
        s.append(this.interestRateTimestamp?.toString() ?: "")
        s.append(";")
        // The count must come before the strikes, because fromCsv uses it to know how many strike
        // groups follow.
        s.append(this.strikes.size.toString())
        strikes.forEach { strike ->
            s.append(";")
            s.append(strike.toCsv { it.toCsvNullable() })
        }
        return s.toString()
    }

    /**
     * Replaces only the timestamp and keeps every other field, including price. The result is cast
     * to the caller's requested chain type.
     */
    override fun <T : OptionChain<*>> copy(
        timestamp: Instant
    ): T = @Suppress("UNCHECKED_CAST") this.copy(
        timestamp = timestamp,
        price = price
    ) as T

    /**
     * Each strike keeps its put and call contracts. A missing put or call price stays null.
     */
    fun toOptionChainWithGreeks(): PriceWithGreeksOptionChain {
        val strikes = this.strikes.map { strike ->
            val putGreeks = strike.putValue?.let { put ->
                OptionPriceWithGreeks(
                    put.timestamp, put.price,
                    { this.price },
                    { strike.strike },
                    { Right.PUT },
                    { this.interestRate },
                    {
                        // The time to expiry in years runs from the chain's calculation timestamp
                        // to the expiration date. That date is taken at the underlying's
                        // expiration time for this trading class, in the underlying's timezone.
                        yearsBetween(
                            this.timestamp,
                            expiration.atTime(underlying.getUnderlyingExpirationTime(tradingClass)).toInstant(underlying.timezone)
                        )
                    }
                )
            }
            // Same as the put branch above, except the right is CALL.
            val callGreeks = strike.callValue?.let { call ->
                OptionPriceWithGreeks(
                    call.timestamp, call.price,
                    { this.price },
                    { strike.strike },
                    { Right.CALL },
                    { this.interestRate },
                    {
                        yearsBetween(
                            this.timestamp,
                            expiration.atTime(underlying.getUnderlyingExpirationTime(tradingClass)).toInstant(underlying.timezone)
                        )
                    }
                )
            }
            // Keeps the original strike and contract fields, but swaps in the values that carry
            // greeks.
            Strike(strike.strike, strike.put, strike.call, putValue = putGreeks, callValue = callGreeks)
        }
        // All chain-level fields are carried over unchanged. Only the strike values differ.
        return PriceWithGreeksOptionChain(
            underlying, tradingClass, expiration, timestamp,
            price, priceTimestamp, syntheticPrice, syntheticPriceTimestamp, interestRate, interestRateTimestamp, strikes
        )
    }

    companion object {
        /**
         * Reads one chain from cells, starting at idx, and reports the index after its last cell
         * through setIdx. This lets a caller read further records from the same list.
         */
        fun fromCsv(chainDef: OptionChainDef, cells: List<String>, idx: Int = 0,
                    setIdx: (Int)->Unit = {}
        ): PriceXBigNumOptionChain {
            var i = idx
            val timestamp = cells[i++].toInstant()
            val price = cells[i++].takeIf { it.isNotEmpty() }?.toXBigNum()
            val priceTimestamp = cells[i++].takeIf { it.isNotEmpty() }?.toInstant()
            val syntheticPrice = cells[i++].takeIf { it.isNotEmpty() }?.toXBigNum()
            val syntheticPriceTimestamp = cells[i++].takeIf { it.isNotEmpty() }?.toInstant()
            // interest rate is stored as a percentage
            val interestRate = cells[i++].takeIf { it.isNotEmpty() }?.toXBigNum()?.let { it.convertToScale(it.value.scale + 2) / 100.toXBigNum() }?.toMinScale()
            val interestRateTimestamp = cells[i++].takeIf { it.isNotEmpty() }?.toInstant()
            // Unlike most of the other cells, the strike count cannot be empty. An empty or
            // non-numeric cell throws here.
            val strikeSize = cells[i++].toInt()
            val strikes = ArrayList<Strike<Price>>()
            repeat(strikeSize) {
                // Strike.fromCsv advances i through the callback. Each contract is built from
                // chainDef together with the strike and right it reads.
                val strike = Strike.fromCsv(
                    { strike, right -> Option(chainDef, strike, right) },
                    cells, i, { i = it }, Price.Companion::fromCsvNullable
                )
                strikes.add(strike)
            }
            val result = PriceXBigNumOptionChain(chainDef, timestamp, price, priceTimestamp, syntheticPrice, syntheticPriceTimestamp, interestRate, interestRateTimestamp, strikes)
            // The index is reported only after every strike has been read successfully.
            setIdx(i)
            return result
        }

        /**
         * Each non-empty line is one chain, read from its first cell onward. Any cells past the
         * last strike are ignored.
         */
        fun fromCsv(chainDef: OptionChainDef, csv: String): List<PriceXBigNumOptionChain> {
            val lines = csv.split("\n").filter { it.isNotEmpty() }
            return lines.mapIndexed { idx, line ->
                try {
                    val record = line.split(";")
                    fromCsv(chainDef, record)
                } catch (e: Exception) {
                    // idx counts only the non-empty lines. The error is rethrown, so one bad line
                    // stops the whole parse.
                    println("Fehler in Zeile $idx: $line")
                    throw e
                }
            }
        }
    }
}
