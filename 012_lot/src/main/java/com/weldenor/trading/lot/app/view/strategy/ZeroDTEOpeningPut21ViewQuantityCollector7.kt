package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the quantity of each received state to [downstream].
 */
public class ZeroDTEOpeningPut21ViewQuantityCollector7<T>(private val downstream: FlowCollector<Int?>) :
    FlowCollector<T> {
  public override suspend fun emit(`value`: T) {
    // Narrows value to read quantity; a value of any other type throws ClassCastException.
    value as ZeroDTEOpeningPut21State
  // A null quantity is passed on as null, never replaced or dropped.
  return    downstream.emit(value.quantity)
  }
}
