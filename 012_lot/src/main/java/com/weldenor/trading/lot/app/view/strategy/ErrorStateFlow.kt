/*
 * Turns a flow of states into a flow of booleans, with ErrorStateFlowCollector doing the mapping
 * for each value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each state to its error flag.
internal class ErrorStateFlow(
    private val source: Flow<FourDTEState>
): Flow<Boolean> {
    /**
     * Each collect call starts a new collection of source.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        source.collect(ErrorStateFlowCollector(collector))
}
