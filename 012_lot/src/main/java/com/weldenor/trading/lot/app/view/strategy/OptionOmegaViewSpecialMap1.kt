package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each emitted state to its running flag.
class OptionOmegaViewSpecialMap1(private val upstream: Flow<OptionOmegaState>) : Flow<Boolean> {
   /**
    * Each collection re-collects the upstream, so every collector gets its own pass and no value
    * is shared between them.
    */
   override suspend fun collect(collector: FlowCollector<Boolean>) {
      upstream.collect(OptionOmegaViewSpecialMap1Collector(collector))
   }
}
