/*
 * Adapts a flow of view states into a Double flow. Each collect call wraps the downstream
 * collector in a SmartEntryOptionsViewMaxDeviationCollector4 and collects the whole source through
 * it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class SmartEntryOptionsViewMaxDeviationFlow4(

    private val thisUnsafeTransformInlined: Flow<SmartEntryOptionsViewState>,
) : Flow<Double> {
  public override suspend fun collect(collector: FlowCollector<Double>) {
    val safeCollector = SmartEntryOptionsViewMaxDeviationCollector4(collector)
    thisUnsafeTransformInlined.collect(safeCollector)
  }
}
