/*
 * Maps every EgsState that upstream emits to its loadError, nulls included, without dropping
 * repeated values.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun Flow<EgsState>.loadErrorFlow() = object : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        this@loadErrorFlow.collect {
            collector.emit(it.loadError)
        }
    }

}
