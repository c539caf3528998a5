/*
 * Casts each incoming value to MagicMahomesState and forwards its taskRunning flag downstream; any
 * other value makes the cast throw.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class MagicMahomesViewTaskRunningCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        downstream.emit(
            value = (value as MagicMahomesState).taskRunning,
        )
    }
}
