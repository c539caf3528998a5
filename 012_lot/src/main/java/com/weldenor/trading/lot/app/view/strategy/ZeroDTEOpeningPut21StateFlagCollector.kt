/*
 * Copies each emitted Boolean into the controller's state as transmitToExchange, and update
 * retries its copy on contention, so fields written concurrently by other collectors are kept.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Collector that updates [ZeroDTEOpeningPut21Controller.state] with the transmit-to-exchange flag. */
internal class ZeroDTEOpeningPut21StateFlagCollector(
    private val controller: ZeroDTEOpeningPut21Controller,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        controller.state.update { it.copy(transmitToExchange = value) }
    }
}
