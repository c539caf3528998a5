/*
 * Reduces each incoming state to one tradable flag and emits it downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPutIWMViewTradableCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        val viewState = value as ZeroDTEOpeningPutIWMState
        // True only when time-based trading is available and no task is running; available=true
        // with running=true gives false.
        collector.emit((viewState.timeBasedTradingAvailable && !viewState.taskRunning))
    }
}
