/*
 * Maps each view state to whether its order preview has any parts, passing that Boolean
 * downstream.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class ZeroDTEClosingPutViewHasOrderPreviewCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<ZeroDTEClosingPutViewState> {

  override suspend fun emit(value: ZeroDTEClosingPutViewState) {
    // An empty preview list yields false, and one or more parts yield true.
    collector.emit(value.orderPreview.isNotEmpty())
  }

}
