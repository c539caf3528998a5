/*
 * Takes each smart-entry option state and emits the inverse of its transmitReady flag downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class TransmitReadyCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {

        val options = value as SmartEntryOptionsViewState

        with(options) {

            // Inverted: a state with transmitReady false emits true, and true emits false.
            val transmitReady = options.transmitReady.not()

            downstream.emit(
                value = transmitReady
            )
        }
    }
}
