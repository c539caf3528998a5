/*
 * Presets the controller state's transmit flag from the saved defaults and sets freeze.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.SpxIronCondorDefaults
import com.weldenor.trading.lot.app.view.helper.presetTransmit

import kotlinx.coroutines.flow.update

internal class SpxIronCondorTransmitPresetUpdate(
    private val defaults: SpxIronCondorDefaults?,
    private val controller: SpxIronCondorController,
) {
    suspend fun run() {
        // When no defaults were stored, null is passed as the saved preference.
        val transmit = presetTransmit(defaults?.transmitToExchange)
        // Both fields change in one atomic update, so observers never see the new transmit value
        // without freeze.
        controller.state.update { it.copy(transmit = transmit, freeze = true) }
    }
}
