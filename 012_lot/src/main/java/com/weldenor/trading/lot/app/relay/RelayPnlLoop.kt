package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.config.PreConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

/**
 * Berechnet je NY-Handelstag das P&L in der Systemwährung und reicht es als
 * [RelayManager.RelayPnl] weiter. Wird aus [RelayManager.ensureStarted] als Kind-Coroutine gestartet.
 */
internal suspend fun CoroutineScope.relayPnlLoop() {
    // Eagerly starts sharing at once, seeded with the current currency. The first day's
    // calculation therefore starts without waiting for a config update.
    val systemCurrency = PreConfiguration.state.map { it.systemCurrency }.stateIn(
        this,
        SharingStarted.Eagerly,
        PreConfiguration.state.value.systemCurrency,
    )
    // flatMapLatest cancels the previous day's calculation when a new day arrives. mapLatest
    // likewise drops an unfinished calculation when the currency changes.
    RelayManager.newYorkTradingDays()
        .flatMapLatest { day ->
            // Hänge den NY-Handelstag der Berechnung an: P&L liegt dann immer dem richtigen Tag zu.
            RelayPnlFlow(
                systemCurrency.mapLatest { currency -> RelayManager.calculatePnlNow(day, currency) },
                day,
            )
        }
        .collect { pnl -> RelayManager.relayPnl.value = pnl }
}
