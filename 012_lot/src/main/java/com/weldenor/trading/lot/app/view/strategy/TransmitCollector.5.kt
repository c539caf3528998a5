/*
 * Takes each smart-entry option state and emits its transmit flag downstream; TransmitFlow creates
 * one per collection.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class TransmitCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {

        // A value that is not a SmartEntryOptionsViewState throws ClassCastException here.
        val options = value as SmartEntryOptionsViewState

        with(options) {

            val transmit = options.transmit

            downstream.emit(
                value = transmit
            )
        }
    }
}
