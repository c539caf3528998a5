/*
 * Holds a tick-size schedule as ordered price ranges and snaps prices to the increment of their
 * range. The constructor ensures the ranges start at zero, adjoin without gaps and end in one open
 * range, so every magnitude falls into exactly one range. round, floor and ceil look that range
 * up, then delegate the snapping to XBigNum.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.XBigNumAsDoubleSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import kotlinx.serialization.Serializable

@Serializable
data class PriceIncrement(
    val ranges: List<PriceRange>
) {
    init {
        // This check runs first, so an empty list fails here rather than in first() or last()
        // below.
        require(ranges.count { it.to == null } == 1) { "Die Liste der Preisspannen muss genau eine nach oben offene Preisspanne enthalten." }
        require(ranges.first().from == XBigNum.ZERO) { "Erste Preisbereich muss bei 0 beginnen" }
        require(ranges.last().to == null) { "Letzte Preisbereich muss offenes oberes Ende haben" }

        // Together with from < to in PriceRange, this makes the ranges strictly ascending and
        // non-overlapping.
        ranges.zipWithNext().forEach { (prev, next) ->
            require(prev.to == next.from) { "Preisbereiche müssen lückenlos aneinander grenzen." }
        }
    }

    /**
     * Rundet einen Preis auf das Minimum Price Increment (MPI) der Preisspanne, in der er liegt.
     *
     * @param price Der zu rundende Preis
     * @return Der auf das MPI gerundete Preis
     */
    fun round(price: XBigNum): XBigNum {
        // With ranges [0,1) at step 0.01 and [1,∞) at step 0.05, a price of 1.234 is snapped by
        // 0.05.
        val tickSize = getRange(price).increment
        return price.round(tickSize)
    }

    fun round(price: Double) = round(price.toXBigNum())

    /**
     * Siehe round()
     */
    fun floor(price: XBigNum): XBigNum {
        val tickSize = getRange(price).increment
        return price.floor(tickSize)
    }

    /**
     * Siehe round()
     */
    fun ceil(price: XBigNum): XBigNum {
        val tickSize = getRange(price).increment
        return price.ceil(tickSize)
    }

    private fun getRange(price: XBigNum): PriceRange {
        // A negative price uses the range of its magnitude, while the sign stays in the price
        // being snapped.
        val p = price.abs()
        // The lower bound is inclusive and the upper exclusive, so a price of exactly 1 uses the
        // range starting at 1.
        return ranges.first { range ->
            p >= range.from && (range.to == null || p < range.to)
        }
    }

    @Serializable
    data class PriceRange(
        @Serializable(with = XBigNumAsDoubleSerializer::class)
        val from: XBigNum, // inklusiv
        @Serializable(with = XBigNumAsDoubleSerializer::class)
        val to: XBigNum?, // exklusiv (null → ∞)
        @Serializable(with = XBigNumAsDoubleSerializer::class)
        val increment: XBigNum
    ) {
        init {
            to?.let { require(from < it) { "Der Startwert muss kleiner als der Endwert sein." } }
        }
    }

    companion object {
        /**
         * A single open range starting at zero gives one uniform tick for every price.
         */
        val COMBO_005 = PriceIncrement(listOf(PriceRange(XBigNum.ZERO, null, 0.05.toXBigNum())))
        val COMBO_001 = PriceIncrement(listOf(PriceRange(XBigNum.ZERO, null, 0.01.toXBigNum())))
    }
}
