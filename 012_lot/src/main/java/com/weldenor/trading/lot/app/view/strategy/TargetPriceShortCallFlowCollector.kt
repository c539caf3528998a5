/*
 * Emits the targetPriceShortCall of each value, cast to SmartEntryViewState, to the downstream
 * Double collector as it arrives.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TargetPriceShortCallFlowCollector<T>(private val downstream: FlowCollector<Double>) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            return downstream.emit((value as SmartEntryViewState).targetPriceShortCall)
        }
    }
