/*
 * Forwards the running flag of each upstream state to the wrapped Boolean collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryStocksViewInitLambda2InlinedMap4Collector<T>(@JvmField val `$this_unsafeFlow`: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a SmartEntryStocksState makes this cast throw.
        val it = value as SmartEntryStocksState
        `$this_unsafeFlow`.emit(it.running)
    }
}
