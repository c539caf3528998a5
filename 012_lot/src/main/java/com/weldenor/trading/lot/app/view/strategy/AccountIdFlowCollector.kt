/*
 * Forwards only the accountId of each SmartEntryStocksState it receives to the downstream String
 * collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class AccountIdFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<SmartEntryStocksState> {
    override suspend fun emit(value: SmartEntryStocksState) {
        downstream.emit(value.accountId)
    }
}
