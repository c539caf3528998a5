/*
 * Turns each upstream value into true when it is a non-empty list.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AddOrderPreviewCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    /**
     * Every value must be a non-null List, or the cast throws.
     */
    override suspend fun emit(value: T) = downstream.emit((value as List<*>).isNotEmpty())
}
