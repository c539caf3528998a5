/*
 * Maps each upstream state to its error flag, emitting one Boolean per state in order, with no
 * filtering.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ErrorStateFlow(
    private val upstream: Flow<FourtyFiveDTEState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { state -> collector.emit(state.error) }
    }
}
