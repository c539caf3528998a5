/*
 * Forwards whether each upstream state's stop loss is valid to the wrapped Boolean collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryStocksViewInitLambda2InlinedMap6Collector<T>(@JvmField val `$this_unsafeFlow`: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value of any other type makes this cast throw.
        val it = value as SmartEntryStocksState
        `$this_unsafeFlow`.emit(it.stopLoss.valid)
    }
}
