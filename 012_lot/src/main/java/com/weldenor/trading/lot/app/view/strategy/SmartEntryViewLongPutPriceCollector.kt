/*
 * Turns each state into its long put strike's display price, emitting an empty string when no
 * strike is set.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewLongPutPriceCollector(private val downstream: FlowCollector<String>) :
  FlowCollector<SmartEntryViewState> {

  override suspend fun emit(value: SmartEntryViewState) {
    downstream.emit(value.longPutStrike?.priceDisplay.orEmpty())
  }
}
