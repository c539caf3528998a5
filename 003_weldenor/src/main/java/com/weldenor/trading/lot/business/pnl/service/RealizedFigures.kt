package com.weldenor.trading.lot.business.pnl.service

import kotlin.uuid.Uuid

/**
 * Realized PnL figures over a set of closed lots: [realized] alongside the cost-side
 * [commission] and [settlement], the quote [tradeCurrency], and the data-hygiene tallies
 * ([lotsWithoutFx], [lotsWithoutPrice]).
 */
data class RealizedFigures(
    val realized: PnlAmount,
    val commission: PnlAmount,
    val settlement: PnlAmount,
    val tradeCurrency: String?,
    val lotsWithoutFx: Int,
    val lotsWithoutPrice: Int,
    /** Ids of the lots whose FX rate was missing. */
    val missingFxLots: Set<Uuid> = emptySet(),
)
