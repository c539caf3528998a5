/*
 * Casts each upstream value to VannaViewState and emits its targetPriceShortPut; any other value,
 * null included, makes the cast throw.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class TargetPriceShortPutMapCollector(
    private val thisUnsafeFlow: FlowCollector<Double>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val it: VannaViewState = value as VannaViewState
        thisUnsafeFlow.emit(it.targetPriceShortPut)
    }
}
