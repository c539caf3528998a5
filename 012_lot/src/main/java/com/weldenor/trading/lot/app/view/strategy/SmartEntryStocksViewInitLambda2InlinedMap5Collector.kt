/*
 * Forwards the account id of each upstream state to the wrapped String collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryStocksViewInitLambda2InlinedMap5Collector<T>(@JvmField val `$this_unsafeFlow`: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as SmartEntryStocksState
        val accountId = it.accountId
        // Returns only after the downstream collector has finished handling the id.
        `$this_unsafeFlow`.emit(accountId)

    }
}
