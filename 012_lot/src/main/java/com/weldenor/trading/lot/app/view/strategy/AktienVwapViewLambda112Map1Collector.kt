/*
 * Forwards each state's transmit flag downstream; a value that is not AktienVwapState fails the
 * cast with ClassCastException.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewLambda112Map1Collector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as AktienVwapState).transmit)
    }
}
