/*
 * Pairs one symbol with its EgsOrderStatus as an immutable value.
 */
package com.weldenor.trading.lot.business.strategy.state

data class EgsSummaryLine(
    val symbol: String,
    val status: EgsOrderStatus
)
