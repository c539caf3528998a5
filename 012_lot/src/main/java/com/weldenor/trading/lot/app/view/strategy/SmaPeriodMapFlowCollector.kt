/*
 * Casts each value to VannaViewState and emits its smaPeriod downstream, null included; a value of
 * any other type throws ClassCastException.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmaPeriodMapFlowCollector<T>(
    private val downstream: FlowCollector<Int?>
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        (value as VannaViewState).let {
            downstream.emit(it.smaPeriod)
        }
    }
}
