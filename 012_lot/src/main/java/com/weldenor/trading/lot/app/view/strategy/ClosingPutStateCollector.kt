/*
 * Passes every value unchanged to the downstream collector; ClosingPutStateFlow wraps its
 * collectors in it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ClosingPutStateCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit(value)
    }
}
