/*
 * Forwards each SmartEntryViewState downstream as the negation of its canPlaceLongPut flag, one
 * value per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewCanPlaceCollector(private val downstream: FlowCollector<Boolean>) :
  FlowCollector<SmartEntryViewState> {

  override suspend fun emit(value: SmartEntryViewState) {
    downstream.emit(!value.canPlaceLongPut)
  }
}
