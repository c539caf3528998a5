/*
 * Maps each upstream view state to true only when time-based trading is available and no task is
 * running.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class TradingAvailableCollector9<in T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as ZeroDTEClosingPutViewState).timeBasedTradingAvailable && !value.taskRunning)
    }
}
