/*
 * Forwards the source of each incoming state to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class EgsSourceCollector<T>(
    private val downstream: FlowCollector<EgsSource>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Each value must be an EgsState for the cast to succeed.
        return downstream.emit((value as EgsState).source)
    }
}
