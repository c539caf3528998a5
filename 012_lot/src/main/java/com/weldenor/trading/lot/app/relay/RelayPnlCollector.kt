package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.pnl.service.PnlResult
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

/**
 * Ordnet jede P&L-Berechnung dem NY-Handelstag zu, für den sie berechnet wurde –
 * unabhängig davon, wann sie zugestellt wird.
 */
internal class RelayPnlCollector<T>(
    private val downstream: FlowCollector<RelayManager.RelayPnl>,
    private val day: LocalDate,
) : FlowCollector<T> {
    /**
     * The day is fixed when this collector is built, so each result carries the day it was
     * computed for, even if it is delivered after that day ends.
     */
    override suspend fun emit(value: T) = downstream.emit(RelayManager.RelayPnl(day, value as PnlResult))
}
