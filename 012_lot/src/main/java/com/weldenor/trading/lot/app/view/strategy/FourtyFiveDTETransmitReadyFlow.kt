/*
 * Maps each FourtyFiveDTEState from the source to its inverted transmitReady flag, emitting one
 * Boolean per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FourtyFiveDTETransmitReadyFlow(private val source: Flow<FourtyFiveDTEState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Equal consecutive values are re-emitted, not deduplicated.
        source.collect { state ->
            // Emits true while transmitting is not ready.
            collector.emit(!state.transmitReady)
        }
    }
}
