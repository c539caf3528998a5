package com.weldenor.trading.lot.business.pnl.price

import kotlinx.datetime.LocalDate

/** A symbol's coverage window [from..to] and whether any of its lots is still open. */
data class SymbolSpan(val symbol: String, val from: LocalDate, val to: LocalDate, val open: Boolean)
