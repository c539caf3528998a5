package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each UI state to a boolean flag through OrderStateCollector.
class OrderStateFlow(private val upstream: Flow<PreEarningsController.UiState>) : Flow<Boolean> {
    /**
     * Each collect wraps the caller's collector anew, so every collector runs its own upstream
     * collection; the flow is cold.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) = upstream
        .collect(OrderStateCollector(collector))
}
