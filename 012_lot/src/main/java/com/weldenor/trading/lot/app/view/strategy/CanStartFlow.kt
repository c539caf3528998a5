package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Represents a Flow for determining if a task can start based on the current [OpeningStockViewState].
 * This class wraps an upstream Flow of [OpeningStockViewState] and emits a Boolean value
 * indicating whether a task can start.
 *
 * @property upstream The original [Flow] of [OpeningStockViewState] that this flow is derived from.
 */
class CanStartFlow(
    private val upstream: Flow<OpeningStockViewState>
) : Flow<Boolean> {
    /**
     * Each collection starts a new collection of upstream, so this flow is cold and shares no
     * state between collectors; one Boolean is emitted per upstream state.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CanStartCollector(collector))
    }
}
