/*
 * Maps each incoming value, which must be a SmartEntryOptionsViewState, to its
 * maxDeviationShortPut and forwards that Double to the wrapped collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

public class SmartEntryOptionsViewMaxDeviationCollector5<T>(

    private val thisUnsafeFlow: FlowCollector<Double>,
) : FlowCollector<T> {
  public override suspend fun emit(`value`: T) {
    // Any other value type makes this cast throw ClassCastException, which ends the collection.
    val it = value as SmartEntryOptionsViewState
    val maxDeviationShortPut = it.maxDeviationShortPut
    thisUnsafeFlow.emit(maxDeviationShortPut)
  }
}
