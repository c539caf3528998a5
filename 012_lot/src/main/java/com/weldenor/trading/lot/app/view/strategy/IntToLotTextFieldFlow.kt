/*
 * Adapts an Int flow into a LotTextFieldState flow; nothing runs until collect, and each collect
 * calls upstream.collect anew with a wrapping collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IntToLotTextFieldFlow(
    private val upstream: Flow<Int>
): Flow<LotTextFieldState<Int>> {
    override suspend fun collect(collector: FlowCollector<LotTextFieldState<Int>>) {
        upstream.collect(IntToLotTextFieldCollector(collector))
    }
}
