/*
 * Forwards each state's error text downstream, null included, suspending until the downstream
 * collector returns.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class OptionOmegaViewSpecialMap2Collector(private val unsafeFlow: FlowCollector<String?>) : FlowCollector<OptionOmegaState> {
   override suspend fun emit(value: OptionOmegaState) {
      unsafeFlow.emit(value.error)
   }
}
