/*
 * Emits each state's Boolean transmit flag as text, so downstream receives "true" or "false" per
 * state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewTransmitCollector0(private val downstream: FlowCollector<String>) :
  FlowCollector<SmartEntryViewState> {

  override suspend fun emit(value: SmartEntryViewState) {
    downstream.emit(value.transmit.toString())
  }
}
