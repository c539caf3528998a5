/*
 * Forwards true downstream for each state whose order preview list is non-empty.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class HasOrderPreviewCollector<T>(private val downstream: FlowCollector<Boolean>):
        FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a FourDTEState throws ClassCastException.
        with (value as FourDTEState) { downstream.emit(orderPreview.isNotEmpty()) }
    }
}
