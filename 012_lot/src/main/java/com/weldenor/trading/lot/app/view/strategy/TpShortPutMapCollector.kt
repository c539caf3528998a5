/*
 * Casts each upstream value to VannaViewState and emits its tpShortPut, which may be null; other
 * values make the cast throw.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TpShortPutMapCollector(
    private val thisUnsafeFlow: FlowCollector<Double?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val it: VannaViewState = value as VannaViewState
        thisUnsafeFlow.emit(it.tpShortPut)
    }
}
