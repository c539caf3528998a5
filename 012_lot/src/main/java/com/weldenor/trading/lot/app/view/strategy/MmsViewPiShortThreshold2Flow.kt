/*
 * Maps each upstream MMSViewState to its piShortThreshold2, emitting once per state, in upstream
 * order.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MmsViewPiShortThreshold2Flow(
  private val upstream: Flow<MMSViewState>
) : Flow<Double?> {
  override suspend fun collect(collector: FlowCollector<Double?>) {
    // Every collect restarts upstream; repeated values are re-emitted, not deduplicated.
    upstream.collect { state ->
      collector.emit(state.piShortThreshold2)
    }
  }
}
