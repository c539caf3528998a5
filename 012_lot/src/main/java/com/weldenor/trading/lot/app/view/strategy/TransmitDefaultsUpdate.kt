/*
 * Sets the state's transmit flag from the given defaults and locks the config in one atomic
 * update.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.relay.SimpleTradeDefaults
import com.weldenor.trading.lot.app.view.helper.presetTransmit

import kotlinx.coroutines.flow.update

internal class TransmitDefaultsUpdate(
    private val defaults: SimpleTradeDefaults?,
    private val controller: FourtyFiveDTEController,
) {
    suspend fun invoke() {
        // When defaults is null, the safe call skips presetTransmit and transmit is null.
        val transmit = defaults?.transmitToExchange.presetTransmit()
        controller.state.update { it.copy(transmitToExchange = transmit, lockConfig = true) }
    }
}
