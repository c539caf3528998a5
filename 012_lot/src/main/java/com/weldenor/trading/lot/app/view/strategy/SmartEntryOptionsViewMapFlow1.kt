/*
 * Turns a flow of view states into a flow of Double values, collecting the source flow again on
 * every collect call.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewMapFlow1(private val flow: Flow<SmartEntryOptionsViewState>) :
  Flow<Double> {

  override suspend fun collect(collector: FlowCollector<Double>) {
    flow.collect(SmartEntryOptionsViewMapFlow1Collector(collector))
  }
}
