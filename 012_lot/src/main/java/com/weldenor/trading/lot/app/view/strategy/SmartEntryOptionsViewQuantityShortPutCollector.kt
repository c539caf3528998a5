/*
 * Forwards the nullable quantityShortPut of each incoming view state to the wrapped collector,
 * passing null through unchanged.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

public class SmartEntryOptionsViewQuantityShortPutCollector<T>(

    private val thisUnsafeFlow: FlowCollector<Int?>,
) : FlowCollector<T> {
  public override suspend fun emit(`value`: T) {
    val it = value as SmartEntryOptionsViewState
    val quantityShortPut = it.quantityShortPut
    thisUnsafeFlow.emit(quantityShortPut)
  }
}
