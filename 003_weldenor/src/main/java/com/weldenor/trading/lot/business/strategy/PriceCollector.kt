/*
 * Copies each incoming price into the strategy's state and leaves every other SmartEntryState
 * field unchanged.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Price
import com.weldenor.trading.lot.business.strategy.state.SmartEntryState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PriceCollector(private val strategy: SmartEntryStrategy) : FlowCollector<Price> {
    /**
     * update retries the copy if another writer changes the state at the same time.
     */
    override suspend fun emit(value: Price) {
        (strategy.state as MutableStateFlow<SmartEntryState>).update { it.copy(price = value.price) }
    }
}
