package com.weldenor.trading.lot.app.view.assignment.dialog

import com.weldenor.trading.lot.business.cmd.booktrade.BookTradeSide
import com.weldenor.trading.lot.business.entity.AccountDB

import kotlin.time.Instant

/**
 * Eingaben des gemeinsamen Core-Dialogs für Buchtrade – gemeinsam für Anlegen und Ändern.
 */
data class BookTradeInput(
    val side1: BookTradeSide,
    val side2: BookTradeSide,
    /** Zeitpunkt auf **beiden** Seiten. */
    val timestamp: Instant,
    val account: AccountDB,
)
