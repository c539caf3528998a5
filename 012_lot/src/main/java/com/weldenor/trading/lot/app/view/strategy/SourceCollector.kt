/*
 * Forwards each emitted value's source downstream after casting it to TitanState, which throws
 * ClassCastException for any other value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SourceCollector<T>(private val downstream: FlowCollector<TitanSource>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as TitanState).source)
    }
}
