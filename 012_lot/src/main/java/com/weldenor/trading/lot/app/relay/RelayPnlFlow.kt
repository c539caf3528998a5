/*
 * Wraps a P&L flow so that, through RelayPnlCollector, every result is paired with the trading day
 * given at construction.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.pnl.service.PnlResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalDate

/** Hängt den NY-Handelstag als [RelayManager.RelayPnl]-Schlüssel an. */
internal class RelayPnlFlow(
    private val upstream: Flow<PnlResult>,
    private val day: LocalDate,
) : Flow<RelayManager.RelayPnl> {
    /**
     * The day is fixed per instance and is not read when results arrive.
     */
    override suspend fun collect(collector: FlowCollector<RelayManager.RelayPnl>) =
        upstream.collect(RelayPnlCollector(collector, day))
}
