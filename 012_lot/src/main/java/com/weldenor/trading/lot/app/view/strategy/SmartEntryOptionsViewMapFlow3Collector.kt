/*
 * Emits the timeExitShortPut of every upstream element, so downstream sees exactly one value,
 * possibly null, per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Duration

class SmartEntryOptionsViewMapFlow3Collector<T>(private val collector: FlowCollector<Duration?>) :
  FlowCollector<T> {

  override suspend fun emit(value: T) {
    // The cast throws ClassCastException if an element is not a SmartEntryOptionsViewState.
    collector.emit(value = (value as SmartEntryOptionsViewState).timeExitShortPut)
  }
}
