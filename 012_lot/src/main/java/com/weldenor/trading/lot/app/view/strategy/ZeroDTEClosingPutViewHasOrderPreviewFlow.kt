/*
 * Flow of Booleans built by routing sourceFlow through
 * ZeroDTEClosingPutViewHasOrderPreviewCollector, so downstream sees one value per upstream state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutViewHasOrderPreviewFlow(private val sourceFlow: Flow<ZeroDTEClosingPutViewState>) : Flow<Boolean> {

  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Every collect re-collects the source.
    sourceFlow.collect(ZeroDTEClosingPutViewHasOrderPreviewCollector(collector))
  }

}
