/*
 * Forwards each ZeroDTEClosingPutViewState to a Boolean collector as its canPlaceOrder value, one
 * emit per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutViewCanPlaceOrderCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<ZeroDTEClosingPutViewState> {

  override suspend fun emit(value: ZeroDTEClosingPutViewState) {
    // Repeated equal values are passed on, not filtered.
    collector.emit(value.canPlaceOrder)
  }

}
