package com.weldenor.trading.lot.business.pnl.service

import kotlinx.datetime.LocalDate

/**
 * Einzeltag-Ergebnis eines Lot-Blocks.
 *
 * @property missingPriorClose Anzahl Symbole ohne Vortagsschluss.
 * @property priorCloseDay Tag des aeltesten benutzten Vortagsschlusses;
 *   null, wenn der Block keinen Vortagsschluss nutzt oder einer fehlt.
 */
data class DailyFigures(
    val daily: PnlAmount,
    val missingPriorClose: Int,
    val priorCloseDay: LocalDate? = null,
)
