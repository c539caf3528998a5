/*
 * Builds a boolean flow on a TitanState flow: each collect collects the source again and passes
 * every state to a RunningFlowEmitter wrapping the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RunningFromFlow(
    private val source: Flow<TitanState>
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(
            RunningFlowEmitter(collector)
        )
    }
}
