package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewMap10Collector<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Throws ClassCastException when upstream emits anything other than FourDTEState.
        val it = value as FourDTEState
        // Time-based trading is only offered while no task is running
        downstream.emit(it.timeBasedTradingAvailable && !it.taskRunning);
    }
}
