/*
 * Emits the long put option's symbol for each state; a missing strike or option yields an empty
 * string.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewLongPutSymbolCollector(private val downstream: FlowCollector<String>) :
  FlowCollector<SmartEntryViewState> {

  override suspend fun emit(value: SmartEntryViewState) {
    downstream.emit(value.longPutStrike?.option?.symbol.orEmpty())
  }
}
