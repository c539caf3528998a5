/*
 * Passes each state's nullable short-put hard stop loss downstream, one emit per collected value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewSlHardShortCollector<T>(private val downstream: FlowCollector<Double?>) : FlowCollector<T> {
    override suspend fun emit(value: T) = downstream.emit((value as SmartEntryViewState).slHardShortPut)
}
