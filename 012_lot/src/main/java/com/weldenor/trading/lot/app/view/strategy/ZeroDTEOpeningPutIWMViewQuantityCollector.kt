/*
 * Forwards only the quantity of each incoming state to the wrapped Int? collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEOpeningPutIWMViewQuantityCollector<T>(
    private val collector: FlowCollector<Int?>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // T must be ZeroDTEOpeningPutIWMState at runtime, or the cast throws.
        collector.emit((value as ZeroDTEOpeningPutIWMState).quantity)
    }
}
