/*
 * Turns a flow of view states into a flow of their maxDeviationShortPut values. Each collect call
 * wraps the downstream collector in a SmartEntryOptionsViewMaxDeviationCollector5 and runs the
 * source through it.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class SmartEntryOptionsViewMaxDeviationFlow5(

    private val thisUnsafeTransformInlined: Flow<SmartEntryOptionsViewState>,
) : Flow<Double> {
  public override suspend fun collect(collector: FlowCollector<Double>) {
    val safeCollector = SmartEntryOptionsViewMaxDeviationCollector5(collector)
    thisUnsafeTransformInlined.collect(safeCollector)
  }
}
