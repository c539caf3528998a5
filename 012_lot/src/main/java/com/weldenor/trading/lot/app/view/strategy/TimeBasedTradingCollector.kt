/*
 * Emits true only when the state has time-based trading available and no task running; otherwise
 * false.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TimeBasedTradingCollector<in T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as MagicMahomesState).let { it.timeBasedTradingAvailable && !it.taskRunning })
    }
}
