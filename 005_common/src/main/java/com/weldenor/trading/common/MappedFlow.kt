package com.weldenor.trading.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a flow so callers see only the Flow interface; values pass through unchanged, in order.
 */
class MappedFlow<T>(private val flow: Flow<T>) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) {
        // Forwards each upstream value to the downstream collector
        flow.collect { value -> collector.emit(value) }
    }
}
