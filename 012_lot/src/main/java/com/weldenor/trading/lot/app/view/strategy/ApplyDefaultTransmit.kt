/*
 * Reads the stored transmit preference through presetTransmit and writes it into the controller's
 * view state, marking the state ready.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.SimpleTradeDefaults
import com.weldenor.trading.lot.app.view.helper.presetTransmit

import kotlinx.coroutines.flow.update

/**
 * Restores [transmit][com.weldenor.trading.lot.app.relay.SimpleTradeDefaults.transmitToExchange] from the stored defaults when present.
 */
internal suspend fun FourDTEController.applyDefaultTransmit(defaults: SimpleTradeDefaults?) {
    // When no defaults are stored, presetTransmit receives null.
    val transmit =
        presetTransmit(
            defaults?.transmitToExchange,
        )
    // Setting ready in the same atomic update as transmit means observers never see ready without
    // the restored transmit value.
    state.update { it.copy(transmit = transmit, ready = true) }
}
