/*
 * Forwards each upstream state's running flag downstream, one emission per state, suspending until
 * the downstream collector returns.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class OptionOmegaViewSpecialMap1Collector(private val unsafeFlow: FlowCollector<Boolean>) : FlowCollector<OptionOmegaState> {
   override suspend fun emit(value: OptionOmegaState) {
      unsafeFlow.emit(value.running)
   }
}
