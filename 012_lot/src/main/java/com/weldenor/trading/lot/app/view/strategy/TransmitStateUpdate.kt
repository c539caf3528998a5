/*
 * Sets the controller's transmit flag from stored defaults and marks its state ready.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.presetTransmit
import com.weldenor.trading.lot.relayclient.model.OpeningStockParams
import kotlinx.coroutines.flow.update

private suspend fun updateTransmitState(defaults: OpeningStockParams?, controller: OpeningStockController) {
    // Null defaults still reach presetTransmit, as a null receiver.
    val transmit = defaults?.transmitToExchange.presetTransmit()
    controller.state.update { it.copy(transmit = transmit, ready = true) }
}
