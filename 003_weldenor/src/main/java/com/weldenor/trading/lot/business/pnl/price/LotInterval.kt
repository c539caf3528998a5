package com.weldenor.trading.lot.business.pnl.price

import kotlinx.datetime.LocalDate

/**
 * Das Haltefenster einer Position: vom Kaufdatum bis zum Verkaufsdatum.
 * [exitDay] = null bedeutet: Position ist noch offen.
 */
data class LotInterval(
    val symbol: String,
    val entryDay: LocalDate,
    val exitDay: LocalDate?
)
