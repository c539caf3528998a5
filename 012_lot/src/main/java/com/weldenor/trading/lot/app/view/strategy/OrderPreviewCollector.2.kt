/*
 * Forwards each incoming state's orderPreview list downstream unchanged, one emission per source
 * value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class OrderPreviewCollector<T>(
    private val downstream: FlowCollector<List<OrderPreviewPart>>
): FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not an IncomeTradeState throws ClassCastException here.
        value as IncomeTradeState

        downstream.emit(
            value.orderPreview
        )
    }
}
