/*
 * Forwards the targetPriceShortCall of each incoming VannaViewState, null included, to the
 * downstream collector, suspending until its emit returns.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

public class VannaViewLambda10Block1Collector1(
  private val downstream: FlowCollector<Double?>,
) : FlowCollector<VannaViewState> {
  override suspend fun emit(value: VannaViewState) {
    downstream.emit(value.targetPriceShortCall)
  }
}
