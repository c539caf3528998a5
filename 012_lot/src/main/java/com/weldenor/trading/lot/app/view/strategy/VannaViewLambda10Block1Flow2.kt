/*
 * Maps a VannaViewState flow to each state's maxDeviationShortCall; each collect call re-collects
 * the source through VannaViewLambda10Block1Collector2 wrapping the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class VannaViewLambda10Block1Flow2(
  private val flow: Flow<VannaViewState>,
) : Flow<Double?> {
  override suspend fun collect(collector: FlowCollector<Double?>) {
    flow.collect(VannaViewLambda10Block1Collector2(collector))
  }
}
