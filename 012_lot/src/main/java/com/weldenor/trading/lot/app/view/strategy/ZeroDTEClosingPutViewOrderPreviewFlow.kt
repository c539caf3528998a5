/*
 * Exposes only the orderPreview lists of a ZeroDTEClosingPutViewState flow, by collecting the
 * source through ZeroDTEClosingPutViewOrderPreviewCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutViewOrderPreviewFlow(
  private val sourceFlow: Flow<ZeroDTEClosingPutViewState>
) : Flow<List<ZeroDTEClosingPutViewState.PreviewPart>> {

  override suspend fun collect(collector: FlowCollector<List<ZeroDTEClosingPutViewState.PreviewPart>>) {
    // Each collect call re-collects sourceFlow.
    sourceFlow.collect(ZeroDTEClosingPutViewOrderPreviewCollector(collector))
  }

}
