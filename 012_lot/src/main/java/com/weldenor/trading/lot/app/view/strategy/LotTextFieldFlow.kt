/*
 * Turns a Flow<Int> into a flow of LotTextFieldState, running nothing until collected.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LotTextFieldFlow(
    private val upstream: Flow<Int>
) : Flow<LotTextFieldState<Int>> {

    override suspend fun collect(collector: FlowCollector<LotTextFieldState<Int>>) {
        // Each collect re-subscribes upstream through a fresh wrapper.
        upstream.collect(LotTextFieldCollector(collector))
    }
}
