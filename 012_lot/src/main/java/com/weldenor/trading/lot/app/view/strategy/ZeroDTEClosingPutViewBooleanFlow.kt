/*
 * Turns a flow of ZeroDTEClosingPutViewState into a Flow<Boolean> by collecting the source through
 * ZeroDTEClosingPutViewBooleanCollector, which wraps the downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutViewBooleanFlow(private val sourceFlow: Flow<ZeroDTEClosingPutViewState>) : Flow<Boolean> {

  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Each collect call starts a fresh collection of sourceFlow.
    sourceFlow.collect(ZeroDTEClosingPutViewBooleanCollector(collector))
  }

}
