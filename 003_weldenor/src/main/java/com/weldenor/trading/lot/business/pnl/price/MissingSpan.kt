package com.weldenor.trading.lot.business.pnl.price

import kotlinx.datetime.LocalDate

/**
 * Eine zusammenhängende Lücke im Kursbestand eines Symbols.
 */
data class MissingSpan(
    val symbol: String,
    /** Sortierte Liste der fehlenden Tage; darf nicht leer sein. */
    val days: List<LocalDate>,
    val open: Boolean
) {
    init {
        // from and to read the first and last day, so an empty list would fail there. It is
        // rejected at construction instead.
        require(days.isNotEmpty()) { "MissingSpan ohne Tage: $symbol" }
    }

    val from: LocalDate get() = days.first()
    val to: LocalDate get() = days.last()
}
