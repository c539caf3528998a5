/*
 * Reports, for each incoming state, whether its orderPreview holds any parts: an empty list emits
 * false.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class NonEmptyOrderPreviewCollector<T>(
    private val downstream: FlowCollector<Boolean>
): FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Non-IncomeTradeState values fail this cast with ClassCastException.
        value as IncomeTradeState
        downstream.emit(
            value.orderPreview.isNotEmpty()
        )
    }
}
