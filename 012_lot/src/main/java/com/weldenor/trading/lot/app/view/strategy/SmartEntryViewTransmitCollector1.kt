/*
 * Passes each state's transmit flag downstream unchanged as a Boolean, one value per incoming
 * state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewTransmitCollector1(private val downstream: FlowCollector<Boolean>) :
  FlowCollector<SmartEntryViewState> {

  override suspend fun emit(value: SmartEntryViewState) {
    downstream.emit(value.transmit)
  }
}
