package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Dezimalzahl, über den Draht als Dezimal-Zeichenkette übertragen. Maximal 15 Ganz- und 10
 * Nachkommastellen.
 */
@Serializable
@JvmInline
value class Decimal(val value: String) : Comparable<Decimal> {
    init {
        require(WIRE_FORMAT.matches(value)) { "kein gültiges Dezimal-Drahtformat: '$value'" }
    }

    /**
     * This cannot throw, because init admits only plain digit strings.
     */
    fun toDouble(): Double = value.toDouble()

    /** Numerischer Vergleich (über [Double]). */
    override fun compareTo(other: Decimal): Int = toDouble().compareTo(other.toDouble())

    override fun toString(): String = value

    companion object {
        /**
         * The whole string must match: "-0.5" passes, while ".5", "+1", "1e3" and "1." fail.
         */
        private val WIRE_FORMAT = Regex("-?\\d{1,15}(\\.\\d{1,10})?")
    }
}
