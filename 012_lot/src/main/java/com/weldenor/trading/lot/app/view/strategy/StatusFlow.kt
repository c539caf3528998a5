/*
 * Maps every EgsState that upstream emits to its status, one per state, without dropping repeated
 * values.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

fun Flow<EgsState>.statusFlow() = object : Flow<EgsStatus> {

    override suspend fun collect(collector: FlowCollector<EgsStatus>) {
        this@statusFlow.collect {
            collector.emit(it.status)
        }
    }

}
