/*
 * Reduces each closing-put view state to one Boolean: time-based trading is available and the task
 * is running.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ClosingPutTimeBasedAvailableCollector<T>(private val collector: FlowCollector<Boolean>): FlowCollector<T>{

    override suspend fun emit(value: T) {
        collector.emit((value as ZeroDTEClosingPutViewState).let {
            // For example, available true with taskRunning false emits false, and both true emits
            // true.
            it.timeBasedTradingAvailable && it.taskRunning
        })
    }
}
