/*
 * Maps view states to their running flags; each collection subscribes to the source anew and emits
 * one flag per state, repeats included.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class RunningFlow(
    private val source: Flow<ZeroDTEClosingPutViewState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect { collector.emit(it.running) }
    }
}
