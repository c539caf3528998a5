/*
 * Forwards the previewShortPut list of each incoming view state to the wrapped collector. A value
 * that is not a view state makes the cast throw.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

public class SmartEntryOptionsViewPreviewShortPutCollector<T>(

    private val thisUnsafeFlow: FlowCollector<List<*>>,
) : FlowCollector<T> {
  public override suspend fun emit(`value`: T) {
    val it = value as SmartEntryOptionsViewState
    val previewShortPut = it.previewShortPut
    thisUnsafeFlow.emit(previewShortPut)
  }
}
