package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted state to its error text.
class OptionOmegaViewSpecialMap2(private val upstream: Flow<OptionOmegaState>) : Flow<String?> {
   /**
    * Each collection re-collects the upstream; a null error is passed through as null, not
    * skipped.
    */
   override suspend fun collect(collector: FlowCollector<String?>) {
      upstream.collect(OptionOmegaViewSpecialMap2Collector(collector))
   }
}
