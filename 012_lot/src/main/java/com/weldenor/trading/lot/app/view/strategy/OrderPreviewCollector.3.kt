/*
 * Forwards the orderPreview list of each upstream state to a list collector; values of any other
 * type fail the cast.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class OrderPreviewCollector<T>(private val downstream: FlowCollector<List<*>>): FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as ZeroDTEOpeningPutIWMState).orderPreview)
    }
}
