/*
 * Forwards each state's accountId unchanged; the unchecked cast throws ClassCastException for
 * values that are not AktienVwapState.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewLambda111Map1Collector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as AktienVwapState).accountId)
    }
}
