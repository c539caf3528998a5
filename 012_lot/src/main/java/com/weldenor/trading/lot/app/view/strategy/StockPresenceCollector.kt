/*
 * Forwards each state downstream as a Boolean that is true when its stock is set.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class StockPresenceCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<SmartEntryStocksState> {

    override suspend fun emit(value: SmartEntryStocksState) {
        downstream.emit(value.stock != null)
    }
}
