/*
 * Exposes each upstream view state's timeExitShortPut as a nullable Duration, one emission per
 * state, collecting the source again whenever collected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.Duration

class SmartEntryOptionsViewMapFlow3(private val flow: Flow<SmartEntryOptionsViewState>) :
  Flow<Duration?> {

  override suspend fun collect(collector: FlowCollector<Duration?>) {
    flow.collect(SmartEntryOptionsViewMapFlow3Collector(collector))
  }
}
