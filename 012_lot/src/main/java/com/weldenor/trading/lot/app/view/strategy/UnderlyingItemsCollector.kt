/*
 * Chooses the underlying choices from a Boolean. True offers every SmartEntryUnderlying entry, and
 * false offers only SPY, for example after the flag turns off.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SmartEntryUnderlying
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.collections.ObservableList

import kotlinx.coroutines.flow.FlowCollector

class UnderlyingItemsCollector(private val underlyingItems: ObservableList<SmartEntryUnderlying>) :
    FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        fx {
            val items = if (value) SmartEntryUnderlying.entries else listOf(SmartEntryUnderlying.SPY)
            // Only replace the items when they actually differ.
            if (underlyingItems != items) {
                // setAll swaps the whole contents and notifies list listeners, so an equal list
                // such as a repeated false is left untouched.
                underlyingItems.setAll(items)
            }
        }
    }

}
