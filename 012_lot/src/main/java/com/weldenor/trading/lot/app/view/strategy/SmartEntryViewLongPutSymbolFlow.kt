/*
 * Each collect subscribes upstream through a new SmartEntryViewLongPutSymbolCollector, so every
 * state yields one symbol string, emitted inline without buffering.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryViewLongPutSymbolFlow(private val upstream: Flow<SmartEntryViewState>) :
  Flow<String> {

  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(SmartEntryViewLongPutSymbolCollector(collector))
  }
}
