/*
 * Emits each state's non-null short-put target price downstream, suspending until the downstream
 * emit returns.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewTargetPriceCollector<T>(private val downstream: FlowCollector<Double>) : FlowCollector<T> {
    override suspend fun emit(value: T) = downstream.emit((value as SmartEntryViewState).targetPriceShortPut)
}
