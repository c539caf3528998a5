/*
 * Sets the view state's transmit value from the stored defaults, passing null when there are none,
 * and marks presetApplied so the preset counts as applied.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.presetTransmit
import com.weldenor.trading.lot.relayclient.model.OpeningPutParams
import kotlinx.coroutines.flow.update

internal class ZeroDTEOpeningPut21TransmitLambda(
    private val defaults: OpeningPutParams?,
    private val controller: ZeroDTEOpeningPut21Controller,
) {
    suspend operator fun invoke() {
        val state = controller.state
        val transmit = presetTransmit(defaults?.transmitToExchange)
        state.update { it.copy(transmit = transmit, presetApplied = true) }
    }
}
