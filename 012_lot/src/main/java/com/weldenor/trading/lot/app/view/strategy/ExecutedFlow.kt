/*
 * Wraps an EgsState flow as a Boolean flow; collecting it collects the source through
 * ExecutedCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExecutedFlow(
   private val source: Flow<EgsState>
) : Flow<Boolean> {
   override suspend fun collect(collector: FlowCollector<Boolean>) =
      source.collect(ExecutedCollector(collector))
}
