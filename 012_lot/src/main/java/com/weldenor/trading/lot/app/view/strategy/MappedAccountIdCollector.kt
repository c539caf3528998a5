/*
 * Casts each emitted value to TitanState and forwards its accountId downstream; non-TitanState
 * values throw.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

internal class MappedAccountIdCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as TitanState).accountId)
    }
}
