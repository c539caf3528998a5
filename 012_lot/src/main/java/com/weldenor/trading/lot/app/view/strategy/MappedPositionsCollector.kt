/*
 * Casts each emitted value to TitanState and forwards its positions list downstream;
 * non-TitanState values throw.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class MappedPositionsCollector<T>(private val collector: FlowCollector<List<TitanPositionItem>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as TitanState).positions)
    }
}
