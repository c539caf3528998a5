/*
 * Emits whether the state's stock is non-null; a value that is not AktienVwapState throws
 * ClassCastException at the cast.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AktienVwapViewLambda1100Map1Collector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as AktienVwapState).stock != null)
    }
}
