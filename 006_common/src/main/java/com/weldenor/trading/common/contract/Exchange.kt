/*
 * Wraps an exchange code as a validated, comparable value: construction rejects empty or
 * non-uppercase names, and equality, hashing and ordering all go by the name. It serialises as a
 * bare string through ExchangeAsStringSerializer, and the predefined exchanges are built lazily on
 * first access.
 */
package com.weldenor.trading.common.contract

import kotlinx.serialization.Serializable

@Serializable(ExchangeAsStringSerializer::class)
class Exchange(val name: String) : Comparable<Exchange> {
    init {
        require(name.isNotEmpty()) { "Exchange name must not be empty" }

        // For example, "cme" or "Cme" fails here while "CME" passes, which keeps one spelling per
        // exchange for the case-sensitive comparisons below.
        require(name == name.uppercase()) { "Exchange name must be uppercase" }
    }

    // an exchange also equals its plain name string
    override fun equals(other: Any?) = when (other) {
        is Exchange -> this.name == other.name
        is String -> this.name == other
        else -> false
    }
    /**
     * Gives the same hash as the name string, matching equals for both Exchange and String
     * arguments.
     */
    override fun hashCode() = name.hashCode()
    override fun toString() = name

    /**
     * Uses lexicographic, case-sensitive order of names, so AMEX sorts before CBOE.
     */
    override fun compareTo(other: Exchange) = name.compareTo(other.name)

    companion object {
        // Each constant is created on first access and the same instance is returned afterwards.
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
