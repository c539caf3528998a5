/*
 * Emits the negation of canPlaceShortPut for each state, so downstream receives true exactly when
 * placing the short put is not allowed.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewLambda624Collector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(
        value: T
    ) {
        downstream.emit(!(value as SmartEntryOptionsViewState).canPlaceShortPut)
    }
}
