/*
 * Maps each FourtyFiveDTEState from the source to its transmit flag, emitting one Boolean per
 * state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FourtyFiveDTETransmitFlow(private val source: Flow<FourtyFiveDTEState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Equal consecutive flags are all re-emitted.
        source.collect { state ->
            collector.emit(state.transmit)
        }
    }
}
