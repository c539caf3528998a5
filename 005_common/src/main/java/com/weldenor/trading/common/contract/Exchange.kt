/*
 * Represents an exchange by its upper-case name, which is checked at construction and forms the
 * whole identity of the value: equality, hashing, ordering and toString all use it. Common
 * exchanges are provided as lazily created shared instances.
 */
package com.weldenor.trading.common.contract

import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable(with = ExchangeAsStringSerializer::class)
class Exchange(
    val name: String
) : Comparable<Exchange> {

    init {
        // Exchange("cme") throws IllegalArgumentException because "cme".uppercase(Locale.US) is
        // "CME". Fixing Locale.US keeps the check independent of the default locale.
        require(name.isNotEmpty()) { "Exchange name must not be empty" }
        require(name == name.uppercase(Locale.US)) { "Exchange name must be uppercase" }
    }

    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Exchange -> this.name == other.name
            is String -> this.name == other
            else -> false
        }
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return name
    }

    /**
     * This is plain lexicographic order of names, so "CBOE" sorts before "CME" because 'B' < 'M'.
     */
    override fun compareTo(other: Exchange): Int {
        return name.compareTo(other.name)
    }

    /**
     * Each instance is built on first access and then reused by every later reference.
     */
    companion object {
        val AMEX by lazy { Exchange("AMEX") }
        val EUREX by lazy { Exchange("EUREX") }
        val CBOE by lazy { Exchange("CBOE") }
        val CBOT by lazy { Exchange("CBOT") }
        val CME by lazy { Exchange("CME") }
        val COMEX by lazy { Exchange("COMEX") }
        val CEDX by lazy { Exchange("CEDX") }
        val ICEEU by lazy { Exchange("ICEEU") }
        val NYBOT by lazy { Exchange("NYBOT") }
        val NYMEX by lazy { Exchange("NYMEX") }
        val MONEP by lazy { Exchange("MONEP") }
        val SMART by lazy { Exchange("SMART") }
    }
}
