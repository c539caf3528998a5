package com.weldenor.trading.common.desk

import kotlinx.serialization.Serializable

/** Identifies an account across connections (the account number as the broker reports it). */
@Serializable
@JvmInline
value class AccountKey(val value: String) {
    /**
     * Prints as the bare value, so interpolated keys read as the account number.
     */
    override fun toString(): String = value
}

/** Identifies a connection (session) registered with [Connections], e.g. "tws". */
@Serializable
@JvmInline
value class ConnectionKey(val value: String) {
    /**
     * Prints as the bare value, e.g. "tws".
     */
    override fun toString(): String = value
}
