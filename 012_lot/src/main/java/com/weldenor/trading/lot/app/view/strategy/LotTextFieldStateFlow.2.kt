/*
 * Adapts an integer flow into a flow of LotTextFieldState values, wrapping each element as it is
 * collected.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LotTextFieldStateFlow(private val upstream: Flow<Int>) : Flow<LotTextFieldState<Int>> {
    /**
     * Each collect call collects upstream again through a fresh wrapping collector.
     */
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<Int>>) = upstream
        .collect(LotTextFieldStateCollector(collector))
}
