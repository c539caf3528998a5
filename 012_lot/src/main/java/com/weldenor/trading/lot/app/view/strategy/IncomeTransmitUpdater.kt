package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.IncomeTradeDefaults
import com.weldenor.trading.lot.app.view.helper.presetTransmit

import kotlinx.coroutines.flow.update

/**
 * Apply the stored transmit-to-exchange order setting to the sheet
 * state.
 */
internal class IncomeTransmitUpdater(
    private val defaults: IncomeTradeDefaults?,
    private val controller: IncomeTradeController
) {

    suspend fun apply() {
        // A missing defaults object passes null to presetTransmit, so its fallback decides the
        // transmit flag.
        val transmit = presetTransmit(defaults?.transmitToExchange)
        // Keeps the premium, sets the transmit flag and marks the third state field as true.
        controller.state.update { it.copy(it.praemie, transmit, true) }
    }
}
