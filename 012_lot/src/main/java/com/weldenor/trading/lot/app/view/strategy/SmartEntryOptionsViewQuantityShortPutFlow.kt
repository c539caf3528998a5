/*
 * Turns a flow of view states into a flow of their quantityShortPut values, nulls included. Each
 * collect call collects the source again through a new
 * SmartEntryOptionsViewQuantityShortPutCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SmartEntryOptionsViewQuantityShortPutFlow(

    private val thisUnsafeTransformInlined: Flow<SmartEntryOptionsViewState>,
) : Flow<Int?> {
  public override suspend fun collect(collector: FlowCollector<Int?>) {
    val safeCollector = SmartEntryOptionsViewQuantityShortPutCollector<SmartEntryOptionsViewState>(collector)
    thisUnsafeTransformInlined.collect(safeCollector)
  }
}
