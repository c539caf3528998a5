/*
 * Casts each received value to SmartEntryViewState and forwards its timeExitShortCall downstream,
 * so each upstream emission suspends until downstream handles it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlin.time.Duration
import kotlinx.coroutines.flow.FlowCollector

class TimeExitShortCallFlowCollector<T>(private val downstream: FlowCollector<Duration>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        return downstream.emit((value as SmartEntryViewState).timeExitShortCall)
    }
}
