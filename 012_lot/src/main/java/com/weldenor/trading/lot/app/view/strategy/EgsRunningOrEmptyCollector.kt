/*
 * Turns each upstream state into exactly one Boolean for the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class EgsRunningOrEmptyCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Each value must be an EgsState; the result is true if running or the scale factor has no
        // converted value.
        return downstream.emit((value as EgsState).let { it.running || it.scaleFactor.convertedValue == null })
    }
}
