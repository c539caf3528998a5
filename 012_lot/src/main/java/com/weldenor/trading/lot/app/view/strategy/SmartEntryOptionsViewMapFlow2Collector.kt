/*
 * Emits one value for each upstream element: the slHardShortPut of that element cast to
 * SmartEntryOptionsViewState.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewMapFlow2Collector<T>(private val collector: FlowCollector<Double?>) :
  FlowCollector<T> {

  override suspend fun emit(value: T) {
    // An element of any other type throws ClassCastException here, which ends the collection.
    collector.emit(value = (value as SmartEntryOptionsViewState).slHardShortPut)
  }
}
