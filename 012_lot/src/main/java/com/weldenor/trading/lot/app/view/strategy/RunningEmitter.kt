/*
 * Sends the running flag of each TitanState it receives to a boolean collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class RunningEmitter<T : Any>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {

        // Any value that is not a TitanState throws ClassCastException here.
        downstream.emit(
            (value as TitanState).running
        )
    }
}
