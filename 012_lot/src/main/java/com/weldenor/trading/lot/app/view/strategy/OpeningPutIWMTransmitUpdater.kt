/*
 * Derives the transmit flag from the saved defaults through presetTransmit and marks defaults as
 * applied in the controller's state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.presetTransmit
import com.weldenor.trading.lot.relayclient.model.OpeningPutIWMParams

import kotlinx.coroutines.flow.update

internal class OpeningPutIWMTransmitUpdater(private val defaults: OpeningPutIWMParams?, private val controller: ZeroDTEOpeningPutIWMController) {
    operator suspend fun invoke() {
        val transmit = presetTransmit(defaults?.transmitToExchange)
        // Both fields change in one update, so observers never see transmit set without applied.
        controller.state.update { current -> current.copy(transmit = transmit, applied = true) }
    }
}
