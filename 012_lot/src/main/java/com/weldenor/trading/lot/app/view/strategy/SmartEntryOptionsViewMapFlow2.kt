/*
 * Exposes each upstream view state's slHardShortPut as a nullable Double, collecting the source
 * flow again on every collect call.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewMapFlow2(private val flow: Flow<SmartEntryOptionsViewState>) :
  Flow<Double?> {

  override suspend fun collect(collector: FlowCollector<Double?>) {
    // A null slHardShortPut reaches the downstream collector as null instead of being skipped.
    flow.collect(SmartEntryOptionsViewMapFlow2Collector(collector))
  }
}
