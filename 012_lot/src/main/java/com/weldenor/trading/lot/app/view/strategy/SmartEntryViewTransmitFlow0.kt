/*
 * Each collect subscribes upstream through a new SmartEntryViewTransmitCollector0, so every state
 * yields one "true"/"false" string, emitted inline without buffering.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewTransmitFlow0(private val upstream: Flow<SmartEntryViewState>) :
  Flow<String> {

  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(SmartEntryViewTransmitCollector0(collector))
  }
}
