/*
 * Forwards each state's nullable short-put maximum deviation downstream; values that are not
 * SmartEntryViewState fail the cast.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewMaxDeviationCollector<T>(private val downstream: FlowCollector<Double?>) : FlowCollector<T> {
    override suspend fun emit(value: T) = downstream.emit((value as SmartEntryViewState).maxDeviationShortPut)
}
