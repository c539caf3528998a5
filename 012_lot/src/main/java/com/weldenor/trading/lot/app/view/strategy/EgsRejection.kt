/*
 * Holds a symbol string together with a reason string as one immutable value.
 */
package com.weldenor.trading.lot.app.view.strategy

/**
 * Two entries with the same symbol and reason compare equal.
 */
data class EgsRejection(
    val symbol: String,
    val reason: String,
)
