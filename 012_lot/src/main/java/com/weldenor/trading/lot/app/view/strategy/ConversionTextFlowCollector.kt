/*
 * Turns each SmartEntryStocksState into one display string and emits it downstream, reading the
 * system currency from Configuration anew on every emission.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.config.Configuration
import kotlinx.coroutines.flow.FlowCollector

class ConversionTextFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<SmartEntryStocksState> {
    override suspend fun emit(value: SmartEntryStocksState) {
        val crState = value
        val stock = crState.stock
        val systemCurrency = Configuration.state.value.systemCurrency
        // Cases are checked in order: with no stock a dash is shown even while loading, and a
        // missing rate is reported only once loading has finished.
        downstream.emit(when {
            stock == null -> "–"
            crState.conversionRateLoading -> "wird geladen..."
            crState.conversionRate == null -> "Kein Währungskurs $systemCurrency \u2192 ${stock.currency} gefunden"
            else -> {
                "1 $systemCurrency = ${crState.conversionRate.convertToScale(4)} ${stock.currency}"
            }
        })
    }
}
