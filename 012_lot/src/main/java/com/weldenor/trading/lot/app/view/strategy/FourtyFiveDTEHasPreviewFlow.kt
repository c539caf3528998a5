package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits true exactly when the state's orderPreview list is non-empty, once per upstream state,
 * without dropping repeats.
 */
internal class FourtyFiveDTEHasPreviewFlow(
    private val upstream: Flow<FourtyFiveDTEState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { it ->
            collector.emit(it.orderPreview.isNotEmpty())
        }
    }
}
