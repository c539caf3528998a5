/*
 * Passes each closing-put view state's running flag on to a Boolean collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ClosingPutRunningCollector<T>(private val collector: FlowCollector<Boolean>): FlowCollector<T>{

    override suspend fun emit(value: T) {
        // The cast throws ClassCastException for any value that is not a
        // ZeroDTEClosingPutViewState.
        collector.emit((value as ZeroDTEClosingPutViewState).running)
    }
}
