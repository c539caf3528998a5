/*
 * Passes each state's orderPreview list downstream as it is, one emit per upstream state.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutViewOrderPreviewCollector(private val collector: FlowCollector<List<ZeroDTEClosingPutViewState.PreviewPart>>) :
  FlowCollector<ZeroDTEClosingPutViewState> {

  override suspend fun emit(value: ZeroDTEClosingPutViewState) {
    // Empty lists are emitted too.
    collector.emit(value.orderPreview)
  }

}
