/*
 * Emits the targetPriceShortPut of each upstream element cast to SmartEntryOptionsViewState,
 * passing null values on unchanged.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewMapFlow4Collector<T>(private val collector: FlowCollector<Double?>) :
  FlowCollector<T> {

  override suspend fun emit(value: T) {
    collector.emit(value = (value as SmartEntryOptionsViewState).targetPriceShortPut)
  }
}
