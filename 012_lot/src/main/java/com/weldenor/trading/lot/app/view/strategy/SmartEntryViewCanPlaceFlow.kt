/*
 * Each collect subscribes upstream through a new SmartEntryViewCanPlaceCollector, so every state
 * yields one Boolean, emitted inline without buffering.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewCanPlaceFlow(private val upstream: Flow<SmartEntryViewState>) : Flow<Boolean> {

  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(SmartEntryViewCanPlaceCollector(collector))
  }
}
