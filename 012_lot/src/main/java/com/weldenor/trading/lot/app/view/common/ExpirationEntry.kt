package com.weldenor.trading.lot.app.view.common

import kotlinx.datetime.LocalDate

/**
 * Ein Verfalltag mit Herkunftsbezeichnung. `toString()` haengt die Herkunft in Klammern an.
 */
data class ExpirationEntry(val expiration: LocalDate, val sourceLabel: String, val colorIndex: Int) {
    /**
     * The colour index is left out, so two entries that differ only in colour render the same
     * text.
     */
    override fun toString(): String = "$expiration ($sourceLabel)"
}
