/*
 * Re-emits each Boolean from the source flow inverted, so an upstream true arrives downstream as
 * false.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VannaViewNotFlowC(private val flow: Flow<Boolean?>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // A null value throws NullPointerException via !!.
    flow.collect { collector.emit(!it!!) }
  }
}
